// Stand-in for the Gemius SDK (not served by the package registry): global settings and the SDK user agent.
package com.gemius.sdk

import android.content.Context
import android.os.Build

object Config {

    private var appName: String? = null
    private var appVersion: String? = null

    /** When true, every hit is written to the log. */
    @Volatile
    internal var loggingEnabled = false

    @JvmStatic
    fun setAppInfo(name: String, version: String) {
        appName = name
        appVersion = version
    }

    @JvmStatic
    fun setLoggingEnabled(enabled: Boolean) {
        loggingEnabled = enabled
    }

    /**
     * App name and version (the package and its versionName until setAppInfo is called), then the
     * Android release and the device, e.g. "news/1.2 (Android 15; Google Pixel)".
     */
    @JvmStatic
    fun getSdkUserAgent(context: Context): String {
        val name = appName ?: context.packageName
        val version = appVersion
            ?: runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
            ?: "0"
        return "$name/$version (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
    }
}
