/*
 * Stand-in for Flutter's BinaryMessenger: carries method calls between the platform and the Dart
 * side by channel name. The Dart side is whoever hosts the app (a start example, a test).
 */
package io.flutter.plugin.common;

/**
 * Flutter's messenger carries encoded ByteBuffers; this one passes MethodCall objects and Result
 * callbacks.
 */
public interface BinaryMessenger {
    /** The platform's handler for calls that the Dart side makes on channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The Dart side calls the platform on channel; the answer comes through reply. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** The Dart side's handler for calls that the platform makes on channel. */
    void setDartHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The platform calls the Dart side on channel; the answer comes through reply. */
    void sendToDart(String channel, MethodCall call, MethodChannel.Result reply);
}
