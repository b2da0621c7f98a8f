/*
 * Writes parcelable values into an Android Parcel and reads them back under Robolectric, checking
 * that login Result kinds and player configurations come back equal. Data values are compared with
 * equals. UserCanceled and GeneralSuccess are checked by type, and GeneralFailure by its exception
 * type and its causedLogout flag.
 */
package be.zaltator.login.core.model

import android.os.Parcel
import android.os.Parcelable
import be.zaltator.login.userservices.model.VrtTokens
import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.audio.model.AudioConfiguration
import be.zaltator.player.audio.model.Playlist
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.MetaData
import be.zaltator.player.core.PlayerAction
import be.zaltator.player.core.ProgressConfig
import be.zaltator.player.lib.model.Skin
import be.zaltator.player.lib.model.VideoConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Results travel in intents and configurations in the media session: each must read back as written. */
@RunWith(RobolectricTestRunner::class)
class ParcelRoundTripTest {

    /**
     * Each call takes its own parcel and recycles it in finally, even when reading throws.
     */
    private fun <T : Parcelable> roundTrip(value: T): T? {
        val parcel = Parcel.obtain()
        try {
            // writeParcelable stores the class name along with the value, so readParcelable can
            // rebuild the right subclass through the test's class loader.
            parcel.writeParcelable(value, 0)
            // Rewinds to the start before reading; otherwise the read would begin past the data
            // just written.
            parcel.setDataPosition(0)
            return parcel.readParcelable(javaClass.classLoader)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun everyResultKindSurvives() {
        val tokens = VrtTokens("access", "Bearer", "refresh", 3600, "id", null, "openid")
        val kept = listOf(
            Result.LoginComplete(tokens, null),
            Result.GigyaLoginSuccess(GigyaTokens("uid", "signature", 1700000000)),
            Result.GigyaFailure("{\"errorCode\":403042}", 403042, listOf(400003, 400009)),
            Result.GigyaAccountsConflict("a@b.example", "facebook", "regToken"),
        )
        kept.forEach { assertEquals(it, roundTrip(it)) }
        // These two kinds are checked by type rather than by equality.
        assertTrue(roundTrip(Result.UserCanceled()) is Result.UserCanceled)
        assertTrue(roundTrip(Result.GeneralSuccess()) is Result.GeneralSuccess)
        val failure = roundTrip(Result.GeneralFailure(InvalidTokensException())) as Result.GeneralFailure
        // The failure keeps its exception type, and an InvalidTokensException comes back with
        // causedLogout set.
        assertTrue(failure.exception is InvalidTokensException && failure.causedLogout)
    }

    @Test
    fun configurationsAndPlaylistSurvive() {
        // Covers nested values: a map, an Env subtype, metadata, progress settings and a list of
        // PlayerAction values that includes one with an argument.
        val audio = AudioConfiguration(
            mediaUri = MediaUri.parse("https://stream.example/a.mp3"),
            context = mapOf("site" to "radio"),
            env = Env.Local("http://127.0.0.1:1/", "http://127.0.0.1:2/"),
            metaData = MetaData(title = "News"),
            progressConfig = ProgressConfig(shouldTrackProgress = true),
            allowedPlayerActions = listOf(PlayerAction.Pause, PlayerAction.SkipBackward(15)),
        )
        val video = VideoConfiguration(mediaUri = MediaUri.parse("https://stream.example/v.m3u8"), skin = Skin.Sporza, paid = true)
        // The second item differs only by its URI, so a playlist that lost or reordered items
        // would not compare equal.
        val playlist = Playlist(listOf(audio, audio.copy(mediaUri = MediaUri.parse("https://stream.example/b.mp3"))))

        assertEquals(audio, roundTrip(audio))
        assertEquals(video, roundTrip(video))
        assertEquals(playlist, roundTrip(playlist))
    }
}
