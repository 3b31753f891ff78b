package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the messenger of Flutter's Dart executor, and the Dart side's end of it: a run or a
 * test plays the Dart UI through {@link #callFromDart} and sees the app's calls through
 * {@link #dartSide}.
 */
public final class DartExecutor implements BinaryMessenger {
    /** Receives the calls that the app makes to Dart. */
    public interface DartSide {
        void onCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public volatile DartSide dartSide;

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        DartSide side = dartSide;
        if (side != null) {
            side.onCall(channel, call, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }

    /**
     * Handlers here take decoded MethodCalls; Flutter's messenger registers byte-level handlers,
     * and MethodChannel decodes messages with its codec.
     */
    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Sends a call from Dart to the app's handler of a channel; with none, it is not implemented. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }
}
