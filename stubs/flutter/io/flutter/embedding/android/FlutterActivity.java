// Stand-in for the Flutter embedding (the host program), not Flutter's code: an activity that
// shows the cached engine named by its intent and attaches that engine's plug-ins to itself.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {
    private static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    public FlutterEngine getFlutterEngine() {
        final String id = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
        return id == null ? null : FlutterEngineCache.getInstance().get(id);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FlutterEngine engine = getFlutterEngine();
        // With no engine id this stub skips, where Flutter creates a new engine; with an unknown
        // id it also skips, where Flutter throws IllegalStateException.
        if (engine != null) engine.getPlugins().attachToActivity(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final FlutterEngine engine = getFlutterEngine();
        if (engine != null) engine.getPlugins().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        final FlutterEngine engine = getFlutterEngine();
        if (engine != null) engine.getPlugins().detachFromActivity(this);
        super.onDestroy();
    }

    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;
        private final String engineId;

        public CachedEngineIntentBuilder(final Class<? extends FlutterActivity> activityClass, final String engineId) {
            this.activityClass = activityClass;
            this.engineId = engineId;
        }

        public Intent build(final Context context) {
            return new Intent(context, activityClass).putExtra(EXTRA_CACHED_ENGINE_ID, engineId);
        }
    }
}
