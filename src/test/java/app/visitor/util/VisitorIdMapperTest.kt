/*
 * Checks that VisitorIdMapper turns an Adobe VisitorID into a map of strings, and maps
 * authentication states to strings and back again.
 */
package app.visitor.util

import com.adobe.marketing.mobile.VisitorID
import com.adobe.marketing.mobile.VisitorID.AuthenticationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitorIdMapperTest {

    @Test fun mapsVisitorIdsAndStatesBothWays() {
        assertEquals(mapOf("idOrigin" to "d_cid_ic", "idType" to "login", "identifier" to "u-1",
            "authenticationState" to "ACP_VISITOR_AUTH_STATE_AUTHENTICATED"),
            VisitorIdMapper.toMap(VisitorID("d_cid_ic", "login", "u-1", AuthenticationState.AUTHENTICATED)))
        assertNull(VisitorIdMapper.toMap(null))
        // Every enum value must survive the string round trip, so a new state needs an entry in
        // both directions.
        AuthenticationState.values().forEach {
            assertEquals(it, VisitorIdMapper.parseAuthenticationState(VisitorIdMapper.authenticationStateToString(it)))
        }
        assertEquals("ACP_VISITOR_AUTH_STATE_UNKNOWN", VisitorIdMapper.authenticationStateToString(null))
        assertEquals(AuthenticationState.UNKNOWN, VisitorIdMapper.parseAuthenticationState(null))
        // An unrecognised string, here in lowercase, maps to UNKNOWN, just as null does.
        assertEquals(AuthenticationState.UNKNOWN, VisitorIdMapper.parseAuthenticationState("acp_visitor_auth_state_logged_out"))
    }
}
