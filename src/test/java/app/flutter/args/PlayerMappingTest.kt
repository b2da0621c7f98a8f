/*
 * Checks how Flutter argument maps become player configurations: toAudioConfiguration for load
 * arguments, toVideoConfiguration for play arguments, and toEnvironment for the environment value.
 * A shared base map is extended by the load and play helpers, and malformed or unknown values must
 * raise IllegalArgumentException. The last test sets the global settingsEnvironment and always
 * resets it, because it changes how every environment name resolves.
 */
package app.flutter.args

import be.zaltator.mobile.lib.model.Env
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.PlayerAction
import be.zaltator.player.lib.model.Skin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerMappingTest {

    /**
     * Arguments common to load and play, with nulls included so that optional fields are
     * exercised.
     */
    private val common = mapOf(
        "mediaUri" to "https://stream.example/radio.mp3",
        "context" to mapOf("site" to "radio"),
        "environment" to "staging",
        "shouldLog" to false,
        "webExclusive" to true,
        "paid" to false,
        "clientCode" to "app@android",
        "identityToken" to null,
        "metaData" to mapOf("title" to "News", "subTitle" to "At seven", "imageUrl" to "https://img.example/a.jpg"),
    )

    /**
     * Each action map needs a runtimeType, plus seconds for the skip actions.
     */
    private fun load(vararg actions: Map<String, Any?>) = common + mapOf(
        "allowedPlayerActions" to actions.toList(),
        "progressConfig" to mapOf("shouldTrackProgress" to true, "shouldResumeFromProgress" to false),
    )

    private fun play(skin: String) = common + mapOf(
        "autoPlay" to true, "chromeless" to false, "showUiOnlyInFullscreen" to false, "startInPip" to false,
        "skin" to skin, "language" to "nl", "ad" to null,
    )

    @Test
    fun loadArgumentsBecomeAnAudioConfiguration() {
        val configuration = load(
            mapOf("runtimeType" to "pause"),
            mapOf("runtimeType" to "skipForward", "seconds" to 30.7),
        ).toAudioConfiguration()

        // An https URL is read as a stream.
        assertTrue(configuration.mediaUri is MediaUri.Stream)
        assertEquals(Env.Staging, configuration.env)
        assertEquals(mapOf("site" to "radio"), configuration.context)
        assertEquals("At seven", configuration.metaData?.subtitle)
        assertEquals(true, configuration.progressConfig?.shouldTrackProgress)
        assertEquals(listOf(PlayerAction.Pause, PlayerAction.SkipForward(seconds = 30)), configuration.allowedPlayerActions)
    }

    @Test
    fun playArgumentsBecomeAVideoConfiguration() {
        val configuration = play("sporza.css").toVideoConfiguration()

        assertEquals(Skin.Sporza, configuration.skin)
        assertEquals("nl", configuration.language)
        assertTrue(configuration.webExclusive)
        // The default stylesheet always comes first, followed by the skin's own file.
        assertEquals(listOf("skins/default.css", "skins/" + Skin.Sporza.cssFile), configuration.buildPlayerConfig().cssPaths)
    }

    @Test
    fun unknownValuesAreRefused() {
        // Each call carries one unknown value, an unknown skin file, environment or action type,
        // and each is refused.
        assertThrows(IllegalArgumentException::class.java) { play("other.css").toVideoConfiguration() }
        assertThrows(IllegalArgumentException::class.java) {
            (load() + ("environment" to "moon")).toAudioConfiguration()
        }
        assertThrows(IllegalArgumentException::class.java) { load(mapOf("runtimeType" to "rewind")).toAudioConfiguration() }
    }

    @Test
    fun theSettingsEnvironmentStandsForProductionAndStaging() {
        val local = Env.Local("http://127.0.0.1:1/", "http://127.0.0.1:2/")
        // This global override replaces the named environments, so the finally block resets it for
        // later tests.
        settingsEnvironment = local
        try {
            // With an override set, both production and staging resolve to it, while unknown names
            // are still refused.
            assertEquals(listOf(local, local), listOf("production", "staging").map { toEnvironment(mapOf("environment" to it)) })
            assertThrows(IllegalArgumentException::class.java) { toEnvironment(mapOf("environment" to "moon")) }
        } finally {
            settingsEnvironment = null
        }
    }
}
