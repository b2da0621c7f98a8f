/*
 * Converts Adobe VisitorID authentication states to and from fixed ACP_VISITOR_AUTH_STATE strings,
 * and flattens a VisitorID into a map with four string keys.
 */
package app.visitor.util;

import com.adobe.marketing.mobile.VisitorID;

import java.util.HashMap;
import java.util.Map;

public class VisitorIdMapper {
    /**
     * Matching is exact and case-sensitive. Null, the UNKNOWN string and any other text all yield
     * UNKNOWN, so parsing the output of authenticationStateToString returns the original state for
     * AUTHENTICATED, LOGGED_OUT and UNKNOWN.
     */
    public static VisitorID.AuthenticationState parseAuthenticationState(final String value) {
        if (value == null) {
            return VisitorID.AuthenticationState.UNKNOWN;
        } else if (value.equals("ACP_VISITOR_AUTH_STATE_AUTHENTICATED")) {
            return VisitorID.AuthenticationState.AUTHENTICATED;
        } else if (value.equals("ACP_VISITOR_AUTH_STATE_LOGGED_OUT")) {
            return VisitorID.AuthenticationState.LOGGED_OUT;
        } else {
            return VisitorID.AuthenticationState.UNKNOWN;
        }
    }

    /**
     * Returns null for a null visitor. Otherwise it builds a new HashMap in which getId() is
     * stored under identifier, and any null getter result is kept as a null value.
     */
    public static Map toMap(final VisitorID visitorID) {
        if (visitorID == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("idOrigin", visitorID.getIdOrigin());
        map.put("idType", visitorID.getIdType());
        map.put("identifier", visitorID.getId());
        map.put("authenticationState", authenticationStateToString(visitorID.getAuthenticationState()));
        return map;
    }

    /**
     * A null state maps to the same string as UNKNOWN, so this method never returns null.
     */
    public static String authenticationStateToString(final VisitorID.AuthenticationState state) {
        if (state == null) {
            return "ACP_VISITOR_AUTH_STATE_UNKNOWN";
        } else if (state == VisitorID.AuthenticationState.AUTHENTICATED) {
            return "ACP_VISITOR_AUTH_STATE_AUTHENTICATED";
        } else if (state == VisitorID.AuthenticationState.LOGGED_OUT) {
            return "ACP_VISITOR_AUTH_STATE_LOGGED_OUT";
        } else {
            return "ACP_VISITOR_AUTH_STATE_UNKNOWN";
        }
    }
}
