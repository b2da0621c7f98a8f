/*
 * Checks how Result.LoginComplete, given a VrtLoginResult, turns the service's answer into one of
 * two results. Either it is a LoginComplete with tokens, or it is a GeneralFailure whose exception
 * and causedLogout flag depend on the error string.
 */
package be.zaltator.login.core.model

import be.zaltator.login.userservices.model.VrtLoginResult
import be.zaltator.login.userservices.model.VrtTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultTest {

    /**
     * Builds an unsuccessful answer; the cast fails the test if the factory returns anything other
     * than GeneralFailure.
     */
    private fun failure(error: String?, description: String? = null) =
        Result.LoginComplete(VrtLoginResult(false, error, description, null, null)) as Result.GeneralFailure

    @Test
    fun loginCompleteMapsTheServiceAnswer() {
        val tokens = VrtTokens("at", "Bearer", "rt", 60, "id", null, null)
        assertEquals(Result.LoginComplete(tokens, null), Result.LoginComplete(VrtLoginResult(true, null, null, tokens, null)))
        // A success without tokens still becomes a failure, and that failure logs the user out.
        val noTokens = Result.LoginComplete(VrtLoginResult(true, null, null, null, null)) as Result.GeneralFailure
        assertTrue(noTokens.exception is MissingTokensException && noTokens.causedLogout)

        assertTrue(failure("login_required").run { exception is LoginRequiredException && causedLogout })
        assertTrue(failure("invalid_token").run { exception is InvalidTokensException && causedLogout })
        // The error may arrive as a JSON object, and its error field is matched the same way as a
        // plain string.
        assertTrue(failure("{\"error\":\"invalid_token\"}").exception is InvalidTokensException)
        assertTrue(failure("interaction_required").run { exception is InteractionRequiredException && !causedLogout })
        val other = failure("server_error", "down")
        assertEquals("down" to false, other.exception.message to other.causedLogout)
        assertFalse(failure(null).causedLogout)
    }
}
