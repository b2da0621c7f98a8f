/*
 * Turns a login library Result into one of three outcomes sent back over the channel: Completed
 * with tokens and optional user info, Errored with a message and a logout flag, or Cancelled. The
 * mapping is a when expression with no else branch. Any Result subclass added later must be mapped
 * here before the code compiles.
 */
package app.plugin

import be.zaltator.login.core.model.Result
import be.zaltator.login.userservices.model.UserInfo
import be.zaltator.login.userservices.model.VrtTokens

sealed class LoginState {
    companion object LoginStateMapper {
        /**
         * Only the login-complete variant yields Completed. The two success variants that carry no
         * login are reported as Errored. Only the general-failure variant passes its own
         * causedLogout through; every other error reports false.
         */
        fun toLoginState(result: Result): LoginState {
            // A general failure whose exception has a null message gets the fixed text "General
            // failure".
            return when (result) {
                is Result.LoginComplete -> Completed(
                    tokens = result.tokens,
                    userInfo = result.userInfo,
                )

                is Result.GigyaFailure -> Errored(
                    message = result.gigyaError,
                    causedLogout = false,
                )

                is Result.GeneralFailure -> Errored(
                    message = result.exception.message ?: "General failure",
                    causedLogout = result.causedLogout,
                )

                is Result.GigyaAccountsConflict -> Errored(
                    message = "Conflicting accounts for email ${result.email}",
                    causedLogout = false,
                )

                is Result.GigyaLoginSuccess -> Errored(
                    message = "Unexpected result: got a Gigya login, not a VRT login",
                    causedLogout = false,
                )

                is Result.GeneralSuccess -> Errored(
                    message = "Unexpected result: general success, but we expected a login result",
                    causedLogout = false,
                )

                is Result.UserCanceled -> Cancelled
            }
        }
    }

    data class Completed(
        val tokens: VrtTokens,
        val userInfo: UserInfo?,
    ) : LoginState()

    /**
     * causedLogout tells the caller whether this failure also ended the session.
     */
    data class Errored(
        val message: String,
        val causedLogout: Boolean,
    ) : LoginState()

    /**
     * A single shared instance. It is also what the handler replies when the login screen returns
     * without OK data.
     */
    object Cancelled : LoginState()
}
