// Stand-in for the Gigya SDK's API response (the sign-in service is not served; see README).
package com.gigya.android.sdk.api;

import com.google.gson.Gson;

public class GigyaApiResponse {
    private final String json;

    public GigyaApiResponse(String json) { this.json = json; }

    public String asJson() { return json; }

    /** The response's JSON read as the given class; null when it doesn't parse. */
    public <T> T parseTo(Class<T> clazz) {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
