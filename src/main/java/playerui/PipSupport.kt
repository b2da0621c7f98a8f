/*
 * Checks picture-in-picture availability from the SDK level and the device's declared feature; the
 * activity is only used for its package manager.
 */
package playerui

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

object PipSupport {

    fun isApi26OrHigher(activity: Activity): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Needs API 26 for the PiP params and a device that declares the picture-in-picture feature.
     */
    fun isPictureInPictureSupported(activity: Activity): Boolean =
        isApi26OrHigher(activity) && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
}
