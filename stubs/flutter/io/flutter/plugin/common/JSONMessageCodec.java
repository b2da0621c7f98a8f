// Stand-in for Flutter's embedding API (in-process, no Dart).
// Messages are JSON text in UTF-8 (org.json).
package io.flutter.plugin.common;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JSONMessageCodec implements MessageCodec<Object> {
    public static final JSONMessageCodec INSTANCE = new JSONMessageCodec();

    private JSONMessageCodec() {}

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        Object json = wrap(message);
        String text;
        try {
            if (json instanceof String) {
                text = JSONObject.quote((String) json);
            } else if (json instanceof Number) {
                text = JSONObject.numberToString((Number) json);
            } else {
                text = json.toString(); // JSONObject, JSONArray, Boolean
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot encode as JSON: " + message, e);
        }
        if (text == null) { // org.json's toString() gives null when a nested value is invalid
            throw new IllegalArgumentException("Cannot encode as JSON: " + message);
        }
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer in = message.duplicate();
        byte[] bytes = new byte[in.remaining()];
        in.get(bytes);
        try {
            // Flutter returns the parsed JSONObject or JSONArray as it is and rejects text after
            // the first value; this stub converts them to HashMap and ArrayList and ignores
            // anything after the first value.
            return unwrap(new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /** Converts a value to its org.json form; throws IllegalArgumentException for anything JSON cannot carry. */
    static Object wrap(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray
                || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Number) {
            if ((value instanceof Double && !Double.isFinite((Double) value))
                    || (value instanceof Float && !Float.isFinite((Float) value))) {
                throw new IllegalArgumentException("JSON cannot carry " + value);
            }
            return value;
        }
        try {
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.put(wrap(item));
                }
                return array;
            }
            if (value.getClass().isArray()) {
                JSONArray array = new JSONArray();
                for (int i = 0, n = Array.getLength(value); i < n; i++) {
                    array.put(wrap(Array.get(value, i)));
                }
                return array;
            }
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (entry.getKey() == null) {
                        throw new IllegalArgumentException("JSON cannot carry a null map key");
                    }
                    object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
                }
                return object;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot encode as JSON: " + value, e);
        }
        // Flutter's wrapping also accepts any Collection and turns other java.* objects into their
        // toString text, where this stub throws.
        throw new IllegalArgumentException(
                "JSON cannot carry '" + value + "' of type '" + value.getClass() + "'");
    }

    /** Converts org.json values back to HashMap / ArrayList / null / primitives. */
    static Object unwrap(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.get(i)));
            }
            return list;
        }
        return json;
    }
}
