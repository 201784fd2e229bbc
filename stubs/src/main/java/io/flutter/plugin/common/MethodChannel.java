/*
 * STAND-IN: Flutter's method channel. The platform side registers its handler under the channel
 * name on the messenger; invokeMethod plays the Dart side: it delivers a call to the handler
 * registered for this name on the same messenger (notImplemented when there is none), and the
 * handler replies through the given Result.
 */
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result result) {
        MethodCallHandler handler = messenger.handlers.get(name);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
