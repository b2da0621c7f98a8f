// Stand-in for the Adobe mobile SDK's Identity extension (the SDK is not served; see README).
// Holds one visitor id per process and the identifiers synced for it.
package com.adobe.marketing.mobile;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Identity {
    private static final Map<String, VisitorID> identifiers = new ConcurrentHashMap<>();
    private static String experienceCloudId;

    /** The visitor's id: 38 random digits, made on first use. */
    static synchronized String visitorId() {
        // This stub makes the id locally from random digits and keeps it only for the process; the
        // Adobe SDK obtains the ECID from the Experience Cloud identity service.
        if (experienceCloudId == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 38; i++) id.append(random.nextInt(10));
            experienceCloudId = id.toString();
        }
        return experienceCloudId;
    }

    /** Adds the visitor id and a timestamp as query parameter adobe_mc. */
    public static void appendVisitorInfoForURL(String baseURL, AdobeCallback<String> callback) {
        if (baseURL == null || baseURL.isEmpty()) {
            callback.call(baseURL);
            return;
        }
        // The stub's adobe_mc carries only MCMID and TS; the SDK also adds the organization id.
        String info = "MCMID=" + visitorId() + "|TS=" + (System.currentTimeMillis() / 1000);
        int fragment = baseURL.indexOf('#');
        String url = fragment < 0 ? baseURL : baseURL.substring(0, fragment);
        String query = (url.contains("?") ? "&" : "?") + "adobe_mc=" + URLEncoder.encode(info, StandardCharsets.UTF_8);
        callback.call(url + query + (fragment < 0 ? "" : baseURL.substring(fragment)));
    }

    /** Keeps the latest identifier per type. */
    public static void syncIdentifier(String identifierType, String identifier, VisitorID.AuthenticationState state) {
        identifiers.put(identifierType, new VisitorID("d_cid_ic", identifierType, identifier, state));
    }

    /** The identifiers synced so far in this process. */
    public static List<VisitorID> syncedIdentifiers() {
        return new ArrayList<>(identifiers.values());
    }

    /** The visitor's id. */
    public static void getExperienceCloudId(AdobeCallback<String> callback) {
        callback.call(visitorId());
    }
}
