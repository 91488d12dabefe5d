// Stand-in for the Flutter embedding (the host program), not Flutter's code: the activity that
// shows the engine, and the plug-ins' result listeners.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public final class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(final Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(final PluginRegistry.ActivityResultListener listener) {
        // Flutter keeps these listeners in a set; this list accepts duplicates.
        listeners.add(listener);
    }

    public void removeActivityResultListener(final PluginRegistry.ActivityResultListener listener) {
        listeners.remove(listener);
    }

    /** Hands the result to the listeners until one takes it. */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        for (final PluginRegistry.ActivityResultListener listener : new ArrayList<>(listeners))
            if (listener.onActivityResult(requestCode, resultCode, data)) return true;
        return false;
    }
}
