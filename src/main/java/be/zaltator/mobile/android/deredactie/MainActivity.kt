package be.zaltator.mobile.android.deredactie

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.flutter.embedding.android.FlutterActivity

/**
 * The app's main screen, which hosts the Flutter UI. A link to open arrives as the intent's VIEW
 * data, the same way OnboardingActivity routes deep links here.
 */
class MainActivity : FlutterActivity() {

    companion object {
        /**
         * A null articleUrl only brings the app to the front.
         */
        fun createIntent(context: Context, articleUrl: String?): Intent =
            Intent(context, MainActivity::class.java).apply {
                articleUrl?.let {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse(it)
                }
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
    }
}
