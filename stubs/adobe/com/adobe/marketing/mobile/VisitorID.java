// Stand-in for the Adobe mobile SDK's visitor id (the SDK is not served; see README).
package com.adobe.marketing.mobile;

public class VisitorID {
    public enum AuthenticationState { UNKNOWN, AUTHENTICATED, LOGGED_OUT }

    private final String idOrigin;
    private final String idType;
    private final String id;
    private final AuthenticationState authenticationState;

    public VisitorID(String idOrigin, String idType, String id, AuthenticationState authenticationState) {
        this.idOrigin = idOrigin;
        this.idType = idType;
        this.id = id;
        this.authenticationState = authenticationState;
    }

    public String getIdOrigin() { return idOrigin; }
    public String getIdType() { return idType; }
    public String getId() { return id; }
    public AuthenticationState getAuthenticationState() { return authenticationState; }
}
