package be.zaltator.player.audio.model

import android.os.Parcel
import android.os.Parcelable

data class Playlist(
    val tracks: List<AudioConfiguration>,
) : Parcelable {

    /**
     * Gets the track after the current one, or null if the last track
     * is played or the currently playing track is not part of this playlist.
     */
    fun getNextTrack(currentTrack: AudioConfiguration): AudioConfiguration? {
        val index = indexOf(currentTrack)
        if (tracks.size == 1 || index == -1 || index == tracks.size - 1) {
            return null
        }

        return tracks[index + 1]
    }

    /**
     * Gets the track before the current one, or null if the first
     * track is played or the currently playing track is not part of this playlist.
     */
    fun getPreviousTrack(currentTrack: AudioConfiguration): AudioConfiguration? {
        val index = indexOf(currentTrack)
        if (tracks.size == 1 || index == -1 || index == 0) {
            return null
        }

        return tracks[index - 1]
    }

    /**
     * Matches on mediaUri only, so configurations differing in other fields count as the same
     * track; the first match wins, and null gives -1.
     */
    fun indexOf(currentTrack: AudioConfiguration?): Int {
        return tracks.indexOfFirst { it.mediaUri == currentTrack?.mediaUri }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) = out.run {
        // Tracks are written without a class name, so the reader must call
        // AudioConfiguration.CREATOR directly.
        writeInt(tracks.size)
        tracks.forEach { it.writeToParcel(out = this, flags = flags) }
    }

    class PlaylistCreator : Parcelable.Creator<Playlist> {
        override fun createFromParcel(parcel: Parcel) = Playlist(
            tracks = (1..(parcel.readInt())).mapNotNull {
                AudioConfiguration.CREATOR.createFromParcel(parcel)
            },
        )

        override fun newArray(size: Int) = arrayOfNulls<Playlist>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Playlist> = PlaylistCreator()
    }
}
