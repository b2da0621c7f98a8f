// Stand-in for Flutter's embedding API (in-process, no Dart).
// A call is the list [method, arguments]; envelopes are [0, result] or [1, code, message, details].
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private static final StandardMessageCodec MESSAGES = StandardMessageCodec.INSTANCE;

    private StandardMethodCodec() {}

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        // Flutter writes the method and arguments back to back, and envelopes as a raw 0 or 1 byte
        // before the values, with no enclosing list.
        return MESSAGES.encodeMessage(Arrays.asList(methodCall.method, methodCall.arguments));
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        Object decoded = MESSAGES.decodeMessage(methodCall);
        if (decoded instanceof List) {
            List<?> list = (List<?>) decoded;
            if (list.size() == 2 && list.get(0) instanceof String) {
                return new MethodCall((String) list.get(0), list.get(1));
            }
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return MESSAGES.encodeMessage(Arrays.asList(0, result));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return MESSAGES.encodeMessage(Arrays.asList(1, errorCode, errorMessage, errorDetails));
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        Object decoded = MESSAGES.decodeMessage(envelope);
        if (decoded instanceof List) {
            List<?> list = (List<?>) decoded;
            Object kind = list.isEmpty() ? null : list.get(0);
            if (Integer.valueOf(0).equals(kind) && list.size() == 2) {
                return list.get(1);
            }
            if (Integer.valueOf(1).equals(kind) && list.size() == 4
                    && list.get(1) instanceof String
                    && (list.get(2) == null || list.get(2) instanceof String)) {
                throw new FlutterException((String) list.get(1), (String) list.get(2), list.get(3));
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
