// Stand-in for the Flutter embedding (the host program), not Flutter's code: a named channel on
// one end of a messenger pair; calls reach the handler set for that name on the other end, on the
// main thread.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private static final Result NO_REPLY = new Result() {
        @Override public void success(final Object result) {}
        @Override public void error(final String code, final String message, final Object details) {}
        @Override public void notImplemented() {}
    };

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(final BinaryMessenger messenger, final String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        if (handler == null) messenger.handlers.remove(name);
        else messenger.handlers.put(name, handler);
    }

    public void invokeMethod(final String method, final Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** With no handler on the other end the callback gets notImplemented. */
    public void invokeMethod(final String method, final Object arguments, final Result callback) {
        final Result reply = callback == null ? NO_REPLY : callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Unlike Flutter, arguments skip the message codec, and a RuntimeException from the
            // handler propagates instead of becoming an error reply.
            final MethodCallHandler handler = messenger.getPeer().handlers.get(name);
            if (handler == null) reply.notImplemented();
            else handler.onMethodCall(new MethodCall(method, arguments), reply);
        });
    }
}
