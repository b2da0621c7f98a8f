/*
 * Serves an audio media browser from a catalog that is fetched through the repository and then
 * cached in a field. loadChildren and subscribe go through loadCatalog, which fetches
 * asynchronously on first use and reuses the cached index afterwards. getAudioConfiguration and
 * getPlaylist read only the cache, so they return null until some load has succeeded. getRoot
 * admits only callers accepted by the whitelist, and the companion's create builds the provider
 * and hands it to the service manager.
 */
package app.mediabrowser

import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import androidx.media.MediaBrowserServiceCompat.Result
import app.player.service.MediaBrowserApi
import app.player.service.PlayerServiceManager
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.audio.model.Playlist
import be.zaltator.player.lib.mediabrowser.data.ApiItem
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Provides data from [repository] for an audio media browser.
 */
class AudioMediaProvider private constructor(
    private val repository: MediaBrowserRepository,
    private val mediaEnv: Env,
    private val context: Context,
    private val packageName: String,
    private val trackingComponents: Map<String, String>
) : MediaBrowserApi {

    /**
     * Stays null until a fetch returns a body; failed fetches leave it null, so the next
     * loadCatalog call fetches again.
     */
    private var catalog: ItemIndex? = null
    private val callerChecker=
        CallerWhitelist(context, SecurityConfigIds.allowed_media_browser_callers)

    companion object {
        /**
         * Sets the browser API in the service manager.
         */
        fun create(
            context: Context,
            brand: Brand, env: Environment,
            mediaServicesEnv: Env,
            trackingContext: Map<String, String>,
        ) {
            val accessor = MediaBrowserRepository(env, brand)
            val applicationContext = context.applicationContext
            val packageName = context.packageName
            PlayerServiceManager.browserApi =
                AudioMediaProvider(accessor, mediaServicesEnv, applicationContext, packageName, trackingContext)
        }
    }

    override fun subscribe(query: String, callback: (Pair<String, AudioConfiguration>?) -> Unit) {
        this.loadCatalog { catalog ->

            // songs
            val songs = catalog?.playableItems

            // first pick one matching the query
            var foundItem: ApiItem? = songs?.find { song ->
                song.title?.contains(query) == true ||
                        song.subtitle?.contains(query) == true
            }

            // or else the first one
            if (foundItem == null) {
                // The match above is case-sensitive, so for example a query "jazz" against only
                // "Jazz" titles falls back here. The callback gets null only when loading failed
                // or there are no playable items.
                foundItem = songs?.firstOrNull()
            }

            // return the id with its audio configuration
            callback(foundItem?.let { song ->
                song.id to song.toAudioConfiguration(mediaEnv, trackingComponents)
            })
        }
    }

    override fun loadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        // Detaching lets sendResult be called later from the asynchronous load callback, and it
        // must happen before loadChildren returns.
        result.detach()

        this.loadCatalog { items ->
            val children: List<MediaItem>? = items
                ?.getBrowsableChildren(parentId)
                ?.map { item -> item.toMediaItem(packageName) }
            // A failed load or a parent with no browsable children sends an empty list, so every
            // request is answered.
            result.sendResult(children?.toMutableList() ?: mutableListOf())
        }
    }

    override fun getAudioConfiguration(mediaId: String): AudioConfiguration? {
        // This never starts a load, so it returns null before the catalog is cached or for an id
        // that is not a playable item.
        return catalog?.getPlayableItem(mediaId)
            ?.toAudioConfiguration(mediaEnv, trackingComponents)
    }


    override fun getPlaylist(mediaId: String): Playlist? {
        // Returns null when the catalog is not cached or the index returns no parent items;
        // otherwise each item becomes one playlist entry.
        return this.catalog
            ?.getPlayableParentItems(mediaId)
            ?.map { item ->
                item.toAudioConfiguration(mediaEnv, trackingComponents)
            }
            ?.let { audioConfigs ->
                Playlist(audioConfigs)
            }
    }


    /**
     * Only allows access to callers accepted by [callerChecker].
     */
    override fun getRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // Returning null refuses the connection to the browsing client.
        return if (this.callerChecker.isAllowed(clientPackageName, clientUid)) {
            BrowserRoot(ItemIndex.ROOT_ID, null)
        } else {
            null
        }
    }

    /**
     * Loads the catalog from the API and keeps it cached for future accesses.
     */
    private fun loadCatalog(callback: (ItemIndex?) -> Unit) {
        // A cached catalog answers synchronously on the calling thread, while a miss answers later
        // from the enqueued request's callback.
        if (this.catalog == null) {
            this.repository.fetchItems().enqueue(object : Callback<List<ApiItem>> {
                override fun onFailure(call: Call<List<ApiItem>>, t: Throwable) {
                    callback(null)
                }

                override fun onResponse(
                    call: Call<List<ApiItem>>,
                    response: Response<List<ApiItem>>
                ) {
                    // Retrofit gives a null body for unsuccessful HTTP responses, so those are
                    // reported like network failures and nothing is cached.
                    val items = response.body()
                    if (items == null) {
                        callback(null)
                    } else {
                        this@AudioMediaProvider.catalog = ItemIndex.fromItems(items)
                        callback(this@AudioMediaProvider.catalog)
                    }
                }
            })
        } else {
            callback(this.catalog)
        }
    }

}
