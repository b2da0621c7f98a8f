package login.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Picks encrypted storage, or a plain fallback file when that can't be created. The choice is kept
 * under "use_unencrypted_fallback" in the settings file, so once the fallback is persisted, later
 * runs never retry encryption.
 */
internal class EncryptedPrefsStore(private val context: Context, private val errorLogger: (Exception) -> Unit) {
    private val settingsPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("vrt_login_tokens_settings", Context.MODE_PRIVATE)
    }
    private val fallbackPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("vrt_login_tokens_fallback", Context.MODE_PRIVATE)
    }
    /**
     * Assigned only together with fallbackMode = false, which guarantees the !! below finds a
     * value.
     */
    private var encryptedPrefs: SharedPreferences? = null

    /**
     * Whether the unencrypted fallback is used; `null` while this isn't determined yet
     */
    private var fallbackMode: Boolean? = null


    /**
     * Short-hand method (see [safePrefs]) for read-only [SharedPreferences]
     */
    fun getLong(key: String, defaultValue: Long): Long {
        // Reads never persist the fallback, so a read failure is retried on the next call.
        return safePrefs(false).getLong(key, defaultValue)
    }

    /**
     * Short-hand method (see [safePrefs]) for writeable [SharedPreferences.Editor]
     */
    fun edit(): SharedPreferences.Editor {
        // Passing true lets a failed encryption setup persist the fallback.
        return safePrefs(true).edit()
    }

    /**
     * Short-hand method (see [safePrefs]) for read-only [SharedPreferences]
     */
    fun getString(key: String, defaultValue: String?): String? {
        return safePrefs(false).getString(key, defaultValue)
    }


    /**
     * Convenient method to get the correct instance of [SharedPreferences].
     */
    @Synchronized
    private fun safePrefs(isRequiredToWriteData: Boolean): SharedPreferences {
        // Short-path if we already know we need the fallback
        if (fallbackMode == true) {
            return fallbackPrefs
        }

        // Short-path if we already know we're good
        if (fallbackMode == false) {
            return encryptedPrefs!!
        }

        // An absent key means no outcome was ever recorded, e.g. on first use.
        val supposedToHaveSomeValue  =
            settingsPrefs.contains("use_unencrypted_fallback")


        if (!supposedToHaveSomeValue) {
            val encryptedPrefs = createEncryptedPrefs()

            if (encryptedPrefs != null) {
                // Everything normal =>

                this@EncryptedPrefsStore.encryptedPrefs = encryptedPrefs
                // fallbackMode is set only after success, so a failed read leaves it null for the
                // next decision.
                fallbackMode = false

                // Save in standard prefs
                settingsPrefs
                    .edit()
                    .putBoolean("use_unencrypted_fallback", false)
                    .apply()
                return encryptedPrefs
            } else {
                // Triggered when storage doesn't work,
                // no matter if we're creating an editor/read.
                // => Just fallback

                if (!isRequiredToWriteData) {
                    // Do NOT save the info for reads; try again next time
                    return fallbackPrefs
                } else {
                    // We've created an editor (writing) =>
                    // Remember the fallback, so the above check [supposedToHaveSomeValue]
                    // will be `true` next time around.
                    settingsPrefs
                        .edit()
                        .putBoolean("use_unencrypted_fallback", true)
                        .apply()

                    fallbackMode = true
                    return fallbackPrefs
                }
            }
        } else {

            // The default is never used because contains() was checked above.
            if (settingsPrefs.getBoolean("use_unencrypted_fallback", false)) {
                // Triggered every next startup (if the issue happened, thus we fallback)

                fallbackMode = true
                return fallbackPrefs
            } else {
                val encryptedPrefs = createEncryptedPrefs()

                if (encryptedPrefs != null) {
                    // Normal flow =>

                    this@EncryptedPrefsStore.encryptedPrefs = encryptedPrefs
                    fallbackMode = false
                    return encryptedPrefs
                } else {
                    // Known to have encrypted data, but it can't be accessed =>
                    // report the error and fall back

                    Log.w("NimbusLogin", "Critical failure trying to access encrypted storage, which previously has worked")
                    // From here the encrypted file is no longer consulted, so logins stored there
                    // earlier read as absent.
                    errorLogger(
                        StorageException(
                            "Critical storage error: known to have encrypted data but we can't ${if (isRequiredToWriteData) {
                                "write to"
                            } else {
                                "read"
                            }} it"
                        )
                    )

                    // Fallback from now on
                    settingsPrefs
                        .edit()
                        .putBoolean("use_unencrypted_fallback", true)
                        .apply()

                    fallbackMode = true
                    return fallbackPrefs
                }
            }
        }
    }

    private fun createEncryptedPrefs(): SharedPreferences? = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            /* context = */ context,
            /* fileName = */ "vrt_login_tokens",
            /* masterKey = */ masterKey,
            /* prefKeyEncryptionScheme = */ EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            /* prefValueEncryptionScheme = */ EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Throwable) {
        // Reports every failed attempt, including Errors; since reads retry each time, one lasting
        // failure can be reported repeatedly.
        errorLogger(
            StorageException(
                "Failure to access encrypted storage",
                e
            )
        )
        null
    }
}
