/*
 * Sets up, in one onCreate, every global the rest of the app reads: Firebase, the media and login
 * environments, push endpoints, the player trackers, the audio catalog provider and notification
 * channels, all from string and bool resources. Order matters where values feed later steps: one
 * media environment is built and shared by settingsEnvironment, the progress tracker and the audio
 * provider, and the push URLs are set before PushGateway.init.
 */
package be.zaltator.mobile.android.deredactie

import android.app.Application
import android.app.NotificationManager
import androidx.work.Configuration
import app.analytics.adobe.AdobeMediaTracking
import app.config.VrtLogin
import app.flutter.args.settingsEnvironment
import app.gateway.PushGateway
import app.lib.gateway.fetch.Fetcher
import app.mediabrowser.AudioMediaProvider
import app.mediabrowser.Brand
import app.mediabrowser.Environment
import app.notification.channel.NotificationChannelBuilder
import app.notification.channel.NotificationChannelRegistrar
import app.notification.channel.loadNotificationChannelGroups
import app.player.model.TrackerRegistry
import app.player.progress.ProgressTracker
import app.push.notification.SoundProvider
import be.zaltator.login.userservices.model.Env as LoginEnv
import be.zaltator.mobile.android.deredactie.fcm.FcmMessagingService
import be.zaltator.mobile.lib.model.Env
import com.google.firebase.FirebaseApp
import gemius.player.GemiusTracker

/**
 * Does once per process what the app's parts need before any screen or service runs, with the
 * values of res/values/settings.xml and Firebase's options (res/values/firebase.xml). WorkManager
 * starts on demand, with the package's process as its main one, where no start-up provider has
 * started it (the push gateway enqueues its work here).
 */
class NewsApplication : Application(), Configuration.Provider {

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        // FirebaseApp.getInstance() throws until this has run, so it comes before the push setup.
        FirebaseApp.initializeApp(this)
        val mediaEnv = Env.Local(getString(R.string.settings_media_services_url), getString(R.string.settings_resume_points_url))
        settingsEnvironment = mediaEnv

        VrtLogin.init(
            app = this,
            client = getString(R.string.settings_login_client),
            loginBff = getString(R.string.settings_login_bff_url),
            env = LoginEnv.Local(getString(R.string.settings_login_services_url), getString(R.string.settings_login_profile_url)),
        )

        // Both URLs are static fields set before PushGateway.init, so work it enqueues already
        // posts to the configured gateway; Fetcher.create reads registrationUrl each time it
        // builds a client.
        FcmMessagingService.backendUrl = getString(R.string.settings_push_backend_url)
        Fetcher.registrationUrl = getString(R.string.settings_push_gateway_url)
        PushGateway.init(this)

        TrackerRegistry.register(ProgressTracker(this, env = mediaEnv, useStaging = resources.getBoolean(R.bool.settings_use_staging)))
        TrackerRegistry.register(
            GemiusTracker(
                getString(R.string.settings_gemius_host),
                getString(R.string.settings_gemius_identifier),
                getString(R.string.settings_gemius_section),
                enabled = true,
            )
        )
        // The context lambda returns an empty map, so it adds nothing to a session's context.
        TrackerRegistry.register(AdobeMediaTracking(getString(R.string.settings_adobe_app_name)) { _, _ -> emptyMap() })

        AudioMediaProvider.create(
            this,
            Brand(getString(R.string.settings_catalog_brand)),
            Environment(getString(R.string.settings_catalog_url)),
            mediaEnv,
            emptyMap(),
        )

        // onCreate runs on every process start, so the groups are registered each time.
        NotificationChannelRegistrar(
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager,
            NotificationChannelBuilder(this, SoundProvider(this)),
        ).registerChannels(loadNotificationChannelGroups(this))
    }
}
