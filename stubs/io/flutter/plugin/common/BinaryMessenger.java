package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine is outside this project). It carries
 * method calls between the app's channels and the Dart side as they are, with no encoding.
 */
public interface BinaryMessenger {
    /** Sends a call from the app to the Dart side of a channel. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Sets (or, with null, clears) the handler of the calls that the Dart side sends on a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
