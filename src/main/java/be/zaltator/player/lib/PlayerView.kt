/*
 * Wraps the ValsaFen player view with configuration-driven setup, event fan-out and asynchronous
 * source loading. The constructor wires lifecycle observation, optional fullscreen-only controls,
 * one tracker listener per registered tracker and an optional error overlay. It then applies
 * autoplay and starts the first load. Every status change goes through a PlayerEventBridge that
 * listeners subscribe to, and loadSource runs on a main-thread coroutine scope that release
 * cancels. The configuration field always holds the config of the most recent loadSource call.
 */
package be.zaltator.player.lib

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import be.zaltator.player.lib.model.VideoConfiguration

import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.fullscreen.FullScreenChangeListener

import app.media.api.MediaApi.MediaServiceException
import app.player.model.PlayerState.Closed
import app.player.model.PlayerState.Loaded
import app.player.model.PlayerState.Preparing
import app.player.model.PlayerUpdate
import app.player.model.PlayerUpdate.ErrorUpdate
import app.player.model.PlayerUpdate.MediaErrorUpdate
import app.player.model.PlayerUpdate.StateUpdated
import app.player.model.RetryPlaybackController
import app.player.model.TrackerRegistry
import player.PlayerEventBridge
import playerui.ControlBarUtils
import app.player.ui.PlayerErrorView

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class PlayerView(activity: Activity, config: VideoConfiguration) : ValsaFenView(activity, config.buildPlayerConfig()), LifecycleObserver, FullScreenChangeListener, RetryPlaybackController {

    var playerErrorView: PlayerErrorView? = null

    private var configuration = config
    private val coroutineScope = MainScope()
    private val eventBus = PlayerEventBridge(player, configuration)

    init {

        // When the context is not a LifecycleOwner, nothing calls lifecyclePause or
        // lifecycleResume, so pause and resume reach the view only if the host calls them.
        context.let {
            when (it) {
                is LifecycleOwner -> it.lifecycle.addObserver(this)
                else -> Log.w("VideoPlayer", "Warning: cannot manage Example video player lifecycle automatically")
            }
        }

        fullScreenManager.setFullscreenActivity(PopoutPlayerActivity::class.java)

        // In this mode the controls start hidden and are shown only between onEnterFullScreen and
        // onExitFullScreen.
        if (configuration.showUiOnlyInFullscreen) {
            fullScreenManager.addFullScreenChangeListener(this)
            ControlBarUtils.setControlBarVisible(this, false)
        }

        // Each registration yields one tracker, created with the application context and the
        // initial configuration.
        TrackerRegistry.trackers.forEach { registration ->
            eventBus.addListener(registration.createTracker(context.applicationContext, configuration))
        }

        if (configuration.useErrorView) {
            val errorView = PlayerErrorView(context).also {
                // A click hides the overlay and retries with the configuration field as it is at
                // click time, so a retry reloads the latest source, not necessarily the first.
                it.setOnClickListener { _ ->
                    it.hide()
                    loadSource(configuration)
                }
                addView(it)
                eventBus.addListener(it.reporter)
            }
            playerErrorView = errorView
        }

        // Autoplay is set before the first load so that it applies to that source.
        player.setAutoplay(configuration.autoPlay)
        loadSource(configuration)
    }

    fun addEventListener(listener: (PlayerUpdate) -> Unit) {
        eventBus.addListener(listener)
    }

    fun removeEventListener(listener: (PlayerUpdate) -> Unit) {
        eventBus.removeListener(listener)
    }

    fun release() {
        // Listeners get a final Closed state before they are cleared. After that nothing is
        // delivered, and cancelling the scope stops any pending load.
        eventBus.dispatch(StateUpdated(Closed, configuration))
        eventBus.clearListeners()
        coroutineScope.cancel()
        // After onDestroy the observer is removed, so later lifecycle events no longer call
        // onPause or onResume on the released view.
        this.onDestroy()
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
    }

    fun hideControls() {
        ControlBarUtils.setControlBarVisible(this, false)
    }

    fun showControls() {
        ControlBarUtils.setControlBarVisible(this, true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun lifecyclePause() {
        onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun lifecycleResume() {
        onResume()
    }

    override fun onEnterFullScreen() {
        if (configuration.showUiOnlyInFullscreen) {
            ControlBarUtils.setControlBarVisible(this, true)
        }
    }

    override fun onExitFullScreen() {
        if (configuration.showUiOnlyInFullscreen) {
            ControlBarUtils.setControlBarVisible(this, false)
        }
    }

    fun loadSource(config: VideoConfiguration) {
        configuration = config
        // Each call launches its own job on MainScope, so listeners see Preparing, then either
        // Loaded or an error update, for every call.
        coroutineScope.launch {
            eventBus.dispatch(StateUpdated(Preparing, config))
            try {
                val mediaInfo = config.fetchMediaInfo()
                eventBus.dispatch(StateUpdated(Loaded(null, mediaInfo, config.autoPlay), config))
                // Loaded is dispatched before the source is assigned, so if
                // createSourceDescription throws, listeners get Loaded followed by the generic
                // ErrorUpdate.
                player.source = config.createSourceDescription(context)
            } catch (exception: MediaServiceException) {
                // Media service failures carry this view as the RetryPlaybackController; any other
                // exception becomes a plain message with no retry handle.
                eventBus.dispatch(MediaErrorUpdate(exception, config, this@PlayerView))
            } catch (exception: Exception) {
                eventBus.dispatch(ErrorUpdate("Video source could not be retrieved", config))
            }
        }
    }

    fun mute() {
        player.setMuted(true) {}
    }

    fun unmute() {
        player.setMuted(false) {}
    }

    fun pause(){
        player.pause()
    }

    fun play(){
        player.play()
    }

    fun seekTo(time: Double){
        player.setCurrentTime(time)
    }

    companion object
}
