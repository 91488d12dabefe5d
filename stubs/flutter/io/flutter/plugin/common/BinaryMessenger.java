// Stand-in for the Flutter embedding (the host program), not Flutter's code: one end of a pair of
// connected messengers, the platform's or the Dart side's.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    /** Handlers set on this end, by channel name. */
    final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final BinaryMessenger peer;

    /** Makes this end and the other end connected to it. */
    public BinaryMessenger() {
        // Flutter's BinaryMessenger is an interface; here each one builds its own in-process peer.
        peer = new BinaryMessenger(this);
    }

    private BinaryMessenger(final BinaryMessenger peer) {
        this.peer = peer;
    }

    /** The other end: a call made on this end reaches the handlers set there. */
    public BinaryMessenger getPeer() {
        return peer;
    }
}
