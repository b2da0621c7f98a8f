/*
 * Builds a user-agent string from the OS release, the device maker and model, and the host app's
 * label and version name, using "?" for either app part when package lookup fails.
 */
package app.player.model

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object UserAgentProvider {
    fun describe(context: Context): String {
        val versionName = try {
            // A null versionName is not caught here and prints as "null".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "?"
        }

        val appName = try {
            val info = context.packageManager.getApplicationInfo(context.packageName, 0)
            context.packageManager.getApplicationLabel(info)
        } catch (e: PackageManager.NameNotFoundException) {
            "?"
        }

        return "VRTPlayer/6.4.0 (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL}) $appName/$versionName"
    }
}
