// Stand-in for Flutter's embedding API (in-process, no Dart).
// Two ends of one in-process pipe, each with one map of handlers. The engine's executor is the
// platform end that plugins get; getPeer() is the Dart end a test talks through. A message sent on
// one end goes, synchronously, to the handler registered for that channel name on the other end;
// with no handler there the reply is null.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike Flutter's executor, runs no Dart and hops no thread: send calls the other end's handler
 * on the caller's thread, and a reply given later still reaches the callback.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final DartExecutor peer;

    public DartExecutor() {
        this.peer = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor peer) {
        this.peer = peer;
    }

    /** The other end: for the engine's executor this stands in for Dart (what a test uses). */
    public DartExecutor getPeer() {
        return peer;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = peer.handlers.get(channel);
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        handler.onMessage(message, reply -> {
            if (callback != null) {
                callback.reply(reply);
            }
        });
    }

    /** A null handler unregisters. */
    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
