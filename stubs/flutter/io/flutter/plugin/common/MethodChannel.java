// Stand-in for Flutter's embedding API (in-process, no Dart).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Sends the call through the messenger; the reply goes to callback (a null reply means notImplemented). */
    public void invokeMethod(String method, Object arguments, Result callback) {
        ByteBuffer message = codec.encodeMethodCall(new MethodCall(method, arguments));
        messenger.send(name, message, callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            Object result;
            // Only FlutterException is caught, so a corrupt envelope or an exception from the
            // callback escapes the reply; Flutter catches and logs such RuntimeExceptions.
            try {
                result = codec.decodeEnvelope(reply);
            } catch (FlutterException e) {
                callback.error(e.code, e.getMessage(), e.details);
                return;
            }
            callback.success(result);
        });
    }

    /** A null handler unregisters. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            ReplyingResult result = new ReplyingResult(reply);
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                if (result.replied) {
                    throw e;
                }
                // Flutter also sends the exception's stack trace in this error envelope; this stub
                // sends null details and no trace.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final class ReplyingResult implements Result {
        private final BinaryMessenger.BinaryReply reply;
        private boolean replied;

        ReplyingResult(BinaryMessenger.BinaryReply reply) {
            this.reply = reply;
        }

        @Override
        public void success(Object result) {
            send(codec.encodeSuccessEnvelope(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            send(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
            send(null);
        }

        private synchronized void send(ByteBuffer envelope) {
            if (replied) {
                throw new IllegalStateException("Reply already submitted on channel " + name);
            }
            replied = true;
            reply.reply(envelope);
        }
    }
}
