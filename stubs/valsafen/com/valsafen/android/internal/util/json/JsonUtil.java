// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.util.json;

import com.google.gson.Gson;

public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {}

    /** Null for empty input. */
    public static <T> T fromJson(String json, Class<T> type) { return GSON.fromJson(json, type); }

    public static String toJson(Object value) { return GSON.toJson(value); }
}
