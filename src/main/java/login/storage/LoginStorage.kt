package login.storage

import android.content.Context
import be.zaltator.login.core.model.Result
import com.google.gson.Gson

class LoginStorage(
    context: Context,
    errorLogger: (Exception) -> Unit
) {
    private val storage = EncryptedPrefsStore(context, errorLogger)
    private val gson = Gson()

    fun clear() {
        // Both keys are removed together so no timestamp survives without a login.
        storage.edit()
            .remove("loginComplete")
            .remove("timestampInMillis")
            .apply()
    }

    /**
     * With nothing stored the timestamp is -1L, which makes isExpired null.
     */
    fun loadStoredLogin(): StoredLogin {
        val loginComplete = gson.fromJson(
            storage.getString("loginComplete", null),
            Result.LoginComplete::class.java
        )
        val timestampInMillis = storage.getLong("timestampInMillis", -1L)

        return StoredLogin(loginComplete, timestampInMillis)
    }

    fun saveLogin(loginComplete: Result.LoginComplete?) {
        // null stands for a result that is no completed login: the stored login is cleared.
        if (loginComplete == null) return clear()
        // The timestamp is save time, not token issue time: with expiresIn 3600 the login counts
        // as expired 3,600,000 ms after saving.
        val asJson = gson.toJson(loginComplete)
        storage.edit()
            .putString("loginComplete", asJson)
            .putLong("timestampInMillis", System.currentTimeMillis())
            .apply()
    }

    /**
     * Class to wrap a [LoginComplete] instance (login) together with its timestamp.
     */
    data class StoredLogin(
        val loginComplete: Result.LoginComplete?,
        private val timeMillis: Long
    ) {
        /**
         * Either `true` or `false` determining if the stored tokens are expired
         * or `null` if we don't know
         * (~ no or no valid previous login)
         */
        val isExpired: Boolean?
            get() {
                // -1L is the value loadStoredLogin returns for a missing timestamp.
                if (loginComplete == null || timeMillis == -1L) {
                    return null
                }
                // Expired once the token lifetime (in seconds) has passed since the timestamp
                return System.currentTimeMillis() > timeMillis + loginComplete.tokens.expiresIn * 1000L
            }
    }
}
