/*
 * Supplies the URI of the app's raw notification sound, built once on first access.
 */
package app.push.notification

import android.content.Context
import android.net.Uri

class SoundProvider(context: Context) {
    val soundUri by lazy {
        Uri.parse("android.resource://" + context.packageName + "/raw/notification")
    }
}
