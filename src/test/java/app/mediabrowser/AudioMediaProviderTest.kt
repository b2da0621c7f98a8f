/*
 * Drives AudioMediaProvider end to end. A CatalogServer serves a two-level catalog,
 * MediaServicesServer serves audio and images, and a MediaBrowserCompat client binds to
 * PlayerService to browse and play. setUp binds the service, builds the catalog, registers the
 * provider and then connects the browser, because the browser can only connect to a service that
 * is already bound. Player updates reach the test through PlayerServiceManager.listener and land
 * in the updates list. pump runs the main looper until a condition holds, and each test waits
 * through it for subscriptions or for playback.
 */
package app.mediabrowser

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.MediaBrowserServiceCompat
import app.media.server.MediaServicesServer
import app.player.model.PlayerState
import app.player.model.PlayerUpdate
import app.player.service.PlayerServiceListener
import app.player.service.PlayerServiceManager
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.PlayerService
import be.zaltator.player.audio.RoutedMediaController
import be.zaltator.player.audio.RoutedMediaSession
import be.zaltator.player.audio.RoutedTransportControls
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.core.PlayerAction
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.catalog.CatalogServer

/** A media browser client (a car or watch app) browsing and playing the catalog through PlayerService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedMediaSession::class, RoutedMediaController::class, RoutedTransportControls::class])
class AudioMediaProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = MediaServicesServer().start()
    /**
     * Only built here; setUp creates the service and passes its binder to the shadowed
     * bindService.
     */
    private val service = Robolectric.buildService(PlayerService::class.java)
    /**
     * A list that can be iterated while attach keeps appending to it.
     */
    private val updates = CopyOnWriteArrayList<PlayerUpdate>()
    private lateinit var catalog: CatalogServer
    private lateinit var browser: MediaBrowserCompat

    /**
     * Builds one catalog entry as JSON; seconds sets the audio length and so the media URI, for
     * example 32 gives a URI ending in tone-32.wav.
     */
    private fun item(id: String, title: String, type: String, seconds: Int) =
        """{"id":"$id","title":"$title","subtitle":"$type show","mediaUri":"${media.audioUrl(seconds)}","audioType":"$type","imageUrl":"${media.imageUrl(id)}"}"""

    @Before
    fun setUp() {
        // Maps the PlayerService component to the binder that onBind returns for the media browser
        // interface, so a bindService call from the browser receives that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java),
            service.create().get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        // The catalog for key "radio" holds a playable live entry and a browsable "podcasts"
        // folder with three episodes and style extras.
        catalog = CatalogServer(mapOf("radio" to """[${item("live", "Live radio", "liveRadio", 30)},
            {"id":"podcasts","title":"Podcasts","extraData":{"playableStyle":"LIST","browsableStyle":"GRID","groupTitle":"Shows"},
             "children":[${item("ep1", "Morning news", "podcast", 31)},${item("ep2", "Evening news", "podcast", 32)},${item("ep3", "Sports", "podcast", 33)}]}]"""))
        start(catalog.url)
        // Set after the provider has started; from here on every PlayerUpdate the service reports
        // is added to updates.
        PlayerServiceManager.listener = object : PlayerServiceListener {
            override fun attach(update: PlayerUpdate, context: Context) { updates += update }
        }
    }

    @After
    fun tearDown() {
        // Clears the shared PlayerServiceManager state so that the next test does not see this
        // one's listener or metadata.
        PlayerServiceManager.reset()
        browser.disconnect()
        service.destroy()
        catalog.close()
        media.stop()
    }

    /** Registers the provider as the Application does, and connects a browser client. */
    private fun start(catalogUrl: String) {
        // Registers the provider with the catalog URL under test and the media server for both
        // environment URLs.
        AudioMediaProvider.create(app, Brand("radio"), Environment(catalogUrl), Env.Local(media.baseUrl, media.baseUrl), mapOf("site" to "radio"))
        browser = MediaBrowserCompat(app, ComponentName(app, PlayerService::class.java), MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        // connect is asynchronous, and isConnected becomes true only after the looper has run the
        // connection callback.
        pump { browser.isConnected }
    }

    /**
     * Each round idles 10 ms of looper time and sleeps 2 ms, and the loop fails after 15 s of real
     * time, listing the update types it has seen.
     */
    private fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out, updates: ${updates.map { it::class.simpleName }}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /**
     * Subscribes, waits for the first onChildrenLoaded and unsubscribes, so a later call on the
     * same parent gets a fresh callback; an empty list also ends the wait, because only null keeps
     * pump going.
     */
    private fun children(parentId: String): List<MediaItem> {
        var items: List<MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaItem>) { items = children }
        })
        pump { items != null }
        browser.unsubscribe(parentId)
        return items!!
    }

    private fun playing(): AudioConfiguration {
        pump { updates.any { it is PlayerUpdate.StateUpdated && it.state is PlayerState.Playing } }
        // Takes the newest Playing update, since earlier ones may come from an earlier playback,
        // and casts its configuration to AudioConfiguration.
        return updates.last { it is PlayerUpdate.StateUpdated && it.state is PlayerState.Playing }.configuration as AudioConfiguration
    }

    @Test
    fun onlyListedCallersGetTheRoot() {
        assertEquals(ItemIndex.ROOT_ID, browser.root)
        // A uid that differs from the test's own, given a package name that is not allowed, so
        // onGetRoot returns null for it.
        val other = Process.myUid() + 1
        shadowOf(app.packageManager).setPackagesForUid(other, "com.example.other")
        assertNull(service.get().onGetRoot("com.example.other", other, null))
    }

    @Test
    fun childrenOfTheRootAndOfAFolder() {
        val top = children(ItemIndex.ROOT_ID)
        assertEquals(listOf("live", "podcasts"), top.map { it.mediaId })
        assertTrue(top[0].isPlayable && top[1].isBrowsable)
        // browsableStyle GRID in extraData becomes 2, the grid-item value of this content-style
        // hint.
        assertEquals(2, top[1].description.extras?.getInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"))
        val episodes = children("podcasts")
        assertEquals(listOf("Morning news", "Evening news", "Sports"), episodes.map { it.description.title })
        assertEquals("podcast show", episodes[0].description.subtitle)
        assertEquals(media.imageUrl("ep1"), episodes[0].description.iconUri.toString())
    }

    @Test
    fun playFromMediaIdPlaysWithItsSiblingsAsPlaylist() {
        children("podcasts")
        MediaControllerCompat(app, browser.sessionToken).transportControls.playFromMediaId("ep2", null)
        assertTrue(playing().mediaUri.toString().endsWith("tone-32.wav"))
        // ep2 is the second of three episodes, so the index is 1 and both next and previous are
        // enabled.
        pump { updates.any { it is PlayerUpdate.PlaylistUpdate && it.currentIndex == 1 } }
        val playlist = updates.filterIsInstance<PlayerUpdate.PlaylistUpdate>().last()
        assertTrue(playlist.tracksCount == 3 && playlist.isNextButtonEnabled && playlist.isPreviousButtonEnabled)

        // Cleared so that playing() can only see updates from the live playback.
        updates.clear()
        MediaControllerCompat(app, browser.sessionToken).transportControls.playFromMediaId("live", null)
        val live = playing().allowedPlayerActions
        // The live entry allows Stop but neither Pause nor NextTrack.
        assertTrue(PlayerAction.Stop in live && PlayerAction.Pause !in live && PlayerAction.NextTrack !in live)
    }

    @Test
    fun playFromSearchTakesTheFirstMatchElseTheFirstPlayable() {
        children(ItemIndex.ROOT_ID)
        PlayerServiceManager.search(app, "Sports")
        // "Sports" matches ep3's title; a query with no match falls back to the first playable
        // item, the live entry.
        pump { PlayerServiceManager.metaData?.title == "Sports" }
        PlayerServiceManager.search(app, "no such show")
        pump { PlayerServiceManager.metaData?.title == "Live radio" }
    }

    @Test
    fun anUnreachableCatalogGivesNoChildren() {
        // Connects a new provider after the catalog server has closed, so its catalog URL no
        // longer answers.
        browser.disconnect()
        catalog.close()
        start(catalog.url)
        assertEquals(emptyList<MediaItem>(), children(ItemIndex.ROOT_ID))
    }
}
