// Stand-in for Adobe's Identity extension (not served by the package registry): the push side's member
// only, under its minified name. Own code written from the callers.
package com.adobe.marketing.mobile;

import java.security.SecureRandom;

public final class Identity {
    private static String experienceCloudId;

    private Identity() {}

    /** getExperienceCloudId: a 38-digit visitor id, generated on first use and kept for the process. */
    public static void c(AdobeCallback<String> callback) {
        String id;
        synchronized (Identity.class) {
            if (experienceCloudId == null) {
                SecureRandom random = new SecureRandom();
                experienceCloudId = String.format("%019d%019d",
                        random.nextLong() & Long.MAX_VALUE, random.nextLong() & Long.MAX_VALUE);
            }
            id = experienceCloudId;
        }
        callback.call(id);
    }
}
