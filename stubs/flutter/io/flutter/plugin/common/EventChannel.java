// Stand-in for Flutter's embedding API (in-process, no Dart).
// Protocol: the listener sends the method call "listen" or "cancel"; events come back on the
// same channel name as success/error envelopes, and end of stream as a null message.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** A null handler unregisters. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingRequests(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final class IncomingRequests implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private volatile Sink activeSink;

        IncomingRequests(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = codec.decodeMethodCall(message);
            if ("listen".equals(call.method)) {
                if (activeSink != null) { // a new listen replaces the old stream
                    activeSink = null;
                    // If this onCancel throws, the exception leaves onMessage and no reply is
                    // sent; Flutter logs it and goes on with the new listen.
                    handler.onCancel(null);
                }
                Sink sink = new Sink();
                activeSink = sink;
                try {
                    handler.onListen(call.arguments, sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    activeSink = null;
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else if ("cancel".equals(call.method)) {
                if (activeSink == null) {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                    return;
                }
                activeSink = null;
                try {
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else {
                reply.reply(null);
            }
        }

        /** Events after cancel or endOfStream are dropped. */
        private final class Sink implements EventSink {
            private boolean ended;

            @Override
            public void success(Object event) {
                send(codec.encodeSuccessEnvelope(event), false);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                send(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails), false);
            }

            @Override
            public void endOfStream() {
                send(null, true);
            }

            private synchronized void send(ByteBuffer message, boolean end) {
                if (ended || activeSink != this) {
                    return;
                }
                ended = end;
                messenger.send(name, message);
            }
        }
    }
}
