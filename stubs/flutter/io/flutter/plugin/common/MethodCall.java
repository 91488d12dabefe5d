// Stand-in for the Flutter embedding (the host program), not Flutter's code: a call and its
// arguments as they cross a method channel.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(final String method, final Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value of key in map arguments; null when there are no arguments or no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(final String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        // Flutter also reads keys from a JSONObject; this stub throws for one.
        throw new ClassCastException("arguments are not a map: " + arguments);
    }
}
