/*
 * Describes one audio item for the player and turns it into media info, either by asking the media
 * API about a Vrt reference or by building a single stream target from a direct URL. The fields
 * cross process boundaries through a hand-written Parcel format. writeToParcel lays the fields out
 * in a fixed order, and the private creator reads them back in exactly that order. Any field that
 * is added, removed or moved must therefore change both methods together.
 */
package be.zaltator.player.audio.model

import android.os.Parcel
import android.os.Parcelable
import app.media.api.MediaApi
import app.player.model.PlayerConfiguration
import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.mobile.lib.data.TargetUrl
import be.zaltator.mobile.lib.data.TargetUrlType
import be.zaltator.mobile.lib.model.Env
import be.zaltator.mobile.lib.model.MediaType
import be.zaltator.player.core.MediaDistributionType
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.MetaData
import be.zaltator.player.core.PlayerAction
import be.zaltator.player.core.ProgressConfig

data class AudioConfiguration(
    override val mediaUri: MediaUri,
    override val identityToken: String? = null,
    override val clientCode: String? = null,
    override val context: Map<String, String>? = null,
    override val env: Env = PlayerConfiguration.defaultEnv,
    override val shouldLog: Boolean = false,
    override val metaData: MetaData? = null,
    override val mediaDistributionType: MediaDistributionType = PlayerConfiguration.defaultDistributionType,
    override val webExclusive: Boolean = false,
    override val paid: Boolean = false,
    val progressConfig: ProgressConfig?,
    val stopPlaybackOnAppClose: Boolean = false,
    val allowedPlayerActions: List<PlayerAction> = ArrayList(),
) : PlayerConfiguration(), Parcelable {

    /**
     * Keeps the text of the URI before its first "$", or the whole string if there is none; for
     * example "abc$def" gives "abc".
     */
    override val mediaId: String
        get() = mediaUri.toString().substringBefore("$")

    override val mediaType: MediaType.Audio = MediaType.Audio

    override suspend fun fetchMediaInfo(): MediaInfo {
        // The when covers the two MediaUri kinds. A Vrt URI calls the media API with the tokens. A
        // Stream URI needs no network call: it yields a MediaInfo whose only filled argument is a
        // one-entry target list of type "stream" pointing at the given URL.
        return when (val typedUri = mediaUri) {
            is MediaUri.Vrt -> MediaApi(env, shouldLog).getMediaInfo(
                typedUri.mediaReference,
                identityToken,
                clientCode,
            )

            is MediaUri.Stream -> MediaInfo(
                null, null, null, null, null, null, null, null, null,
                listOf(
                    TargetUrl(
                        type = TargetUrlType("stream"),
                        url = typedUri.url,
                    )
                )
            )
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeParcelable(mediaUri, flags)
        writeString(identityToken)
        writeString(clientCode)
        // A leading 0 or 1 flag tells the creator whether a size and key/value pairs follow. For
        // example, a map of "a" to "b" writes 1, 1, "a", "b", and a null map writes only 0.
        if (context == null) {
            writeInt(0) // Indicate that context is null
        } else {
            writeInt(1) // Indicate that context is non-null
            writeInt(context.size)
            context.forEach { (key, value) ->
                writeString(key)
                writeString(value)
            }
        }
        writeParcelable(env, flags)
        // Booleans are written as 1 or 0, and the creator reads any non-zero int as true.
        writeInt(if (shouldLog) 1 else 0)
        writeParcelable(metaData, flags)
        writeParcelable(mediaDistributionType, flags)
        writeInt(if (webExclusive) 1 else 0)
        writeInt(if (paid) 1 else 0)
        writeParcelable(progressConfig, flags)
        writeInt(if (stopPlaybackOnAppClose) 1 else 0)
        // The count goes first so that the creator knows how many readParcelable calls to make for
        // the actions.
        writeInt(allowedPlayerActions.size)
        allowedPlayerActions.forEach { action ->
            writeParcelable(action, flags)
        }
        Unit
    }


    private class AudioConfigurationCreator : Parcelable.Creator<AudioConfiguration> {

        // Entries read from the parcel are kept as they are, nulls included.
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): AudioConfiguration {
            // The !! makes a parcel without a mediaUri throw here. The same holds for env and
            // mediaDistributionType, while metaData and progressConfig may come back null.
            val mediaUri = parcel.readParcelable<MediaUri>(AudioConfiguration::class.java.classLoader)!!
            val identityToken = parcel.readString()
            val clientCode = parcel.readString()
            val context = if (parcel.readInt() == 0) {
                null // No context is stored
            } else {
                val size = parcel.readInt()
                // A LinkedHashMap keeps the entries in the order they were written.
                val tmpContext = LinkedHashMap<String?, String?>(size)
                for (i in 0 until size) {
                    val key = parcel.readString()
                    val value = parcel.readString()
                    tmpContext[key] = value
                }
                tmpContext as Map<String, String>
            }
            val env = parcel.readParcelable<Env>(AudioConfiguration::class.java.classLoader)!!
            val shouldLog = parcel.readInt() != 0
            val metaData = parcel.readParcelable<MetaData>(AudioConfiguration::class.java.classLoader)
            val mediaDistributionType =
                parcel.readParcelable<MediaDistributionType>(AudioConfiguration::class.java.classLoader)!!
            val webExclusive = parcel.readInt() != 0
            val paid = parcel.readInt() != 0
            val progressConfig =
                parcel.readParcelable<ProgressConfig>(AudioConfiguration::class.java.classLoader)
            val stopPlaybackOnAppClose = parcel.readInt() != 0
            // Reads the same count that writeToParcel wrote before the actions, then reads one
            // action per slot.
            val allowedPlayerActionsSize = parcel.readInt()
            val allowedPlayerActions = ArrayList<PlayerAction?>(allowedPlayerActionsSize)
            for (i in 0 until allowedPlayerActionsSize) {
                allowedPlayerActions.add(
                    parcel.readParcelable<PlayerAction>(AudioConfiguration::class.java.classLoader)
                )
            }
            return AudioConfiguration(
                mediaUri = mediaUri,
                identityToken = identityToken,
                clientCode = clientCode,
                context = context,
                env = env,
                shouldLog = shouldLog,
                metaData = metaData,
                mediaDistributionType = mediaDistributionType,
                webExclusive = webExclusive,
                paid = paid,
                progressConfig = progressConfig,
                stopPlaybackOnAppClose = stopPlaybackOnAppClose,
                allowedPlayerActions = allowedPlayerActions as List<PlayerAction>,
            )
        }

        override fun newArray(size: Int): Array<AudioConfiguration?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AudioConfiguration> = AudioConfigurationCreator()
    }
}
