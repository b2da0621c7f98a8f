/*
 * Exposes one private SharedPreferences file, `vrt_push_gateway`, as typed properties. Each getter
 * reads the file and each setter writes one key through the core-ktx edit block, which applies
 * asynchronously. Instances are created per call and share state only through that file.
 */
package app.gateway.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

internal class GatewayStorage private constructor(private val preferences: SharedPreferences) {

    /**
     * Setting null removes the key, so the next TokenRepository read generates a new id.
     */
    internal var deviceId: String?
        get() = preferences.getString("device_id", null)
        set(value) {
            preferences.edit {
                putString("device_id", value)
            }
        }

    internal var isPushEnabled: Boolean
        get() = preferences.getBoolean("registration_enabled", false)
        set(value) {
            preferences.edit {
                putBoolean("registration_enabled", value)
            }
        }

    internal var groups: Set<String>?
        get() = preferences.getStringSet("groups", null)
        set(value) {
            preferences.edit {
                putStringSet("groups", value)
            }
        }

    /**
     * The non-null default keeps the `!!` from failing when nothing is stored. Callers then get
     * `nothing saved` instead of null.
     */
    internal var registrationInfo: String
        get() = preferences.getString("registration_info", "nothing saved")!!
        set(value) {
            preferences.edit {
                putString("registration_info", value)
            }
        }

    companion object {
        fun create(context: Context): GatewayStorage {
            val preferences: SharedPreferences =
                context.getSharedPreferences("vrt_push_gateway", Context.MODE_PRIVATE)

            return GatewayStorage(preferences)
        }
    }
}
