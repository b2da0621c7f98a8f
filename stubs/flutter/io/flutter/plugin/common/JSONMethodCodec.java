// Stand-in for Flutter's embedding API (in-process, no Dart).
// A call is {"method": ..., "args": ...}; envelopes are [result] or [code, message, details].
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private static final JSONMessageCodec MESSAGES = JSONMessageCodec.INSTANCE;

    private JSONMethodCodec() {}

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("method", methodCall.method);
        call.put("args", methodCall.arguments);
        return MESSAGES.encodeMessage(call);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        Object decoded = MESSAGES.decodeMessage(methodCall);
        if (decoded instanceof Map && ((Map<?, ?>) decoded).get("method") instanceof String) {
            Map<?, ?> call = (Map<?, ?>) decoded;
            // Flutter passes JSON args on as JSONObject or JSONArray; here they arrive as HashMap
            // or ArrayList because this stub's message codec converts them.
            return new MethodCall((String) call.get("method"), call.get("args"));
        }
        throw new IllegalArgumentException("Invalid method call: " + decoded);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return MESSAGES.encodeMessage(Collections.singletonList(result));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return MESSAGES.encodeMessage(Arrays.asList(errorCode, errorMessage, errorDetails));
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        Object decoded = MESSAGES.decodeMessage(envelope);
        if (decoded instanceof List) {
            List<?> list = (List<?>) decoded;
            if (list.size() == 1) {
                return list.get(0);
            }
            if (list.size() == 3 && list.get(0) instanceof String
                    && (list.get(1) == null || list.get(1) instanceof String)) {
                throw new FlutterException((String) list.get(0), (String) list.get(1), list.get(2));
            }
        }
        throw new IllegalArgumentException("Invalid envelope: " + decoded);
    }
}
