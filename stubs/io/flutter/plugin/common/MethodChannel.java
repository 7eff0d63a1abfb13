/*
 * Stand-in for Flutter's MethodChannel: a named channel on a messenger, with its Result and
 * MethodCallHandler types.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Sends a call to the Dart side; its answer is not awaited. */
    public void invokeMethod(String method, Object arguments) {
        // The Dart handler runs before this returns; Flutter's invokeMethod only posts the message
        // for later handling.
        messenger.sendToDart(name, new MethodCall(method, arguments), new Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
