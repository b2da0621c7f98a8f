/*
 * Hosts the Flutter engine and adds four plugins to it by hand, so the login, player, push gateway
 * and analytics channels exist before any Dart call arrives. createIntent builds the intent other
 * screens use to reopen this activity.
 */
package be.zaltator.mobile.android.deredactie

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.analytics.tracking.CimPlugin
import app.gateway.VrtPushGatewayPlugin
import app.player.PlayerPlugin
import app.plugin.LoginPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's main screen, which hosts the Flutter UI. A link to open arrives as the intent's VIEW
 * data, the same way OnboardingActivity routes deep links here.
 */
class MainActivity : FlutterActivity() {

    /**
     * Adds the app's plugins to the engine, as Flutter's generated registrant would; the engine
     * then attaches them to this activity.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(LoginPlugin())
        flutterEngine.plugins.add(PlayerPlugin())
        flutterEngine.plugins.add(VrtPushGatewayPlugin())
        flutterEngine.plugins.add(CimPlugin())
    }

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
                // CLEAR_TOP finishes any activities above an existing MainActivity in the task; it
                // is set whether or not a URL was given.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
    }
}
