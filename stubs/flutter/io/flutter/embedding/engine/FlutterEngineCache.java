// Stand-in for the Flutter embedding (the host program), not Flutter's code: engines kept by id
// for the whole process.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public final class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();
    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return instance;
    }

    public FlutterEngine get(final String engineId) {
        return engines.get(engineId);
    }

    /** A null engine removes the id. */
    public void put(final String engineId, final FlutterEngine engine) {
        if (engine == null) engines.remove(engineId);
        else engines.put(engineId, engine);
    }
}
