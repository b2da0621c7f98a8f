/*
 * Models the outcomes of the login flows as a sealed Result hierarchy that can be passed between
 * Android components as a Parcelable. Factory invoke operators on the companions turn raw VRT
 * login results, Gigya accounts and Gigya errors into either a success case or a GeneralFailure
 * that wraps a specific exception. writeToParcel writes each subclass's type string first, then
 * that subclass's fields. fromParcel reads the string back to choose the subclass, so it must read
 * the fields in exactly the order they were written. A new subclass therefore needs matching
 * branches in both places.
 */
package be.zaltator.login.core.model

import android.os.Parcel
import android.os.Parcelable
import be.zaltator.login.userservices.ext.KParcelable
import be.zaltator.login.userservices.model.UserInfo
import be.zaltator.login.userservices.model.VrtLoginResult
import be.zaltator.login.userservices.model.VrtTokens
import com.gigya.android.sdk.account.models.GigyaAccount
import com.gigya.android.sdk.network.GigyaError
import com.google.gson.Gson

/**
 * The type string is the parcel discriminator, and fromParcel must match each subclass's string
 * exactly.
 */
sealed class Result(
    private val type: String
) : KParcelable {

    data class LoginComplete(
        val tokens: VrtTokens,
        val userInfo: UserInfo?
    ) : Result(type = "login_complete") {

        companion object {
            /**
             * Only success == true counts as success, so a null success is handled as a failure. A
             * success with no tokens or a null accessToken yields a MissingTokensException failure
             * instead of LoginComplete.
             */
            operator fun invoke(vrtLoginResult: VrtLoginResult): Result =
                if (vrtLoginResult.success == true) {
                    val tokens = vrtLoginResult.tokens
                    if (tokens == null || tokens.accessToken == null) {
                        GeneralFailure(MissingTokensException())
                    } else {
                        LoginComplete(tokens, vrtLoginResult.userInfo)
                    }
                } else {
                    // A substring match on the quoted code catches error text that embeds it. For
                    // example, {"error":"invalid_token"} returns InvalidTokensException early,
                    // before the exact match below is tried.
                    vrtLoginResult.error?.apply {
                        when {
                            contains("\"invalid_token\"") -> return GeneralFailure(InvalidTokensException())
                        }
                    }
                    // This is an exact match on the whole error string. A null error falls through
                    // to else and becomes an AuthenticationException carrying errorDescription.
                    when (vrtLoginResult.error) {
                        "login_required" -> GeneralFailure(LoginRequiredException())
                        "interaction_required" -> GeneralFailure(InteractionRequiredException())
                        "invalid_token" -> GeneralFailure(InvalidTokensException())
                        else -> GeneralFailure(AuthenticationException(vrtLoginResult.errorDescription))
                    }
                }
        }
    }

    class UserCanceled : Result(type = "user_canceled")

    data class GigyaLoginSuccess(
        val gigyaTokens: GigyaTokens
    ) : Result(type = "login_success") {

        companion object {
            /**
             * The first missing value among uid, signature and timestamp returns a failure whose
             * message names it. A null account fails at uid.
             */
            operator fun invoke(account: GigyaAccount?): Result {
                val uid = account?.uid
                    ?: return GeneralFailure(AuthenticationException("Gigya login success is missing required UID token"))
                val signature = account.uidSignature
                    ?: return GeneralFailure(AuthenticationException("Gigya login success is missing required UID signature"))
                val timestamp = account.signatureTimestamp
                    ?: return GeneralFailure(AuthenticationException("Gigya login success is missing required UID signature timestamp"))

                return GigyaLoginSuccess(
                    GigyaTokens(uid, signature, timestamp.toLong())
                )
            }
        }
    }

    class GeneralSuccess : Result(type = "general_success")

    data class GigyaFailure(
        val gigyaError: String,
        val gigyaErrorCode: Int,
        val gigyaValidationCodes: List<Int>
    ) : Result(type = "gigya_failure") {

        companion object {
            operator fun invoke(error: GigyaError): GigyaFailure {
                // Gson parses the raw error data as JSON. A response without validationErrors
                // gives an empty code list, and the unparsed data is kept as gigyaError.
                val errorDetails = Gson().fromJson(error.data, GigyaErrorDetails::class.java)
                val validationCodes = errorDetails.validationErrors?.map { it.errorCode } ?: listOf()

                return GigyaFailure(
                    error.data,
                    error.errorCode,
                    validationCodes
                )
            }
        }
    }

    data class GigyaAccountsConflict(
        val email: String,
        val originalProvider: String,
        val accountLinkRegistrationToken: String
    ) : Result(type = "gigya_accounts_conflict") {

        /**
         * Any provider other than "site" is treated as a social-login conflict.
         */
        fun isSocialAccountConflict(): Boolean {
            return originalProvider != "site"
        }
    }

    data class GeneralFailure(val exception: Exception) : Result(type = "general_failure") {

        /**
         * This is true only for the missing-token, invalid-token and login-required exceptions.
         * Interaction-required and authentication failures leave it false.
         */
        val causedLogout: Boolean
            get() = exception is MissingTokensException ||
                    exception is InvalidTokensException ||
                    exception is LoginRequiredException
    }


    // region PARCELIZATION

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Result> {

            override fun createFromParcel(source: Parcel): Result {

                return Result.fromParcel(source)
            }

            override fun newArray(size: Int): Array<Result?> = arrayOfNulls(size)
        }

        internal fun fromParcel(parcel: Parcel): Result {

            // A missing tag throws on the !!, and an unrecognised tag throws an
            // IllegalStateException through error().
            return when (val type = parcel.readString()!!) {
                "login_complete" -> LoginComplete(
                    parcel.readParcelable(VrtTokens::class.java.classLoader)!!,
                    parcel.readParcelable(UserInfo::class.java.classLoader)
                )
                "login_success" -> GigyaLoginSuccess(
                    parcel.readParcelable(GigyaTokens::class.java.classLoader)!!
                )
                "general_success" -> GeneralSuccess()
                "user_canceled" -> UserCanceled()
                "gigya_failure" -> GigyaFailure(
                    parcel.readString()!!,
                    parcel.readInt(),
                    IntArray(parcel.readInt()).also { parcel.readIntArray(it) }.toList()
                )
                "gigya_accounts_conflict" -> GigyaAccountsConflict(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
                "general_failure" -> GeneralFailure(
                    parcel.readSerializable() as Exception
                )
                else -> error("Cannot unparcel unknown Success type $type")
            }
        }
    }

    /**
     * GeneralFailure writes its exception with writeSerializable, so anything that exception
     * references must also be serializable for the write to succeed.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(type)

        when (this@Result) {
            is LoginComplete -> {
                writeParcelable(tokens, flags)
                // userInfo may be null, and the reader keeps it nullable, whereas tokens is read
                // back with !! and so must never be written as null.
                writeParcelable(userInfo, flags)
            }
            is GigyaLoginSuccess -> writeParcelable(gigyaTokens, flags)
            is GeneralSuccess -> {}
            is GigyaFailure -> {
                writeString(gigyaError)
                writeInt(gigyaErrorCode)
                // The size is written before the array so the reader can allocate an IntArray of
                // that length, because readIntArray needs a destination array whose length
                // matches.
                writeInt(gigyaValidationCodes.size)
                writeIntArray(gigyaValidationCodes.toIntArray())
            }
            is GigyaAccountsConflict -> {
                writeString(email)
                writeString(originalProvider)
                writeString(accountLinkRegistrationToken)
            }
            is GeneralFailure -> writeSerializable(exception)
            is UserCanceled -> {}
        }
    }

    // endregion
}
