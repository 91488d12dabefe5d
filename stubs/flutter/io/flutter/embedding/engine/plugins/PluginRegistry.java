// Stand-in for the Flutter embedding (the host program), not Flutter's code: the engine's plug-ins,
// attached to the engine when added and to the activity that shows the engine.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.List;

public final class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(final FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(final FlutterPlugin plugin) {
        // Flutter skips a plug-in whose class is already registered; this stub adds and attaches
        // it again.
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activityBinding != null && plugin instanceof ActivityAware)
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }

    public void attachToActivity(final Activity activity) {
        // Plug-ins here only ever get a full detach and attach, never the config-change callbacks
        // Flutter sends when an activity is recreated.
        if (activityBinding != null) detachFromActivity(activityBinding.getActivity());
        activityBinding = new ActivityPluginBinding(activity);
        for (final FlutterPlugin plugin : plugins)
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }

    /** Detaches the plug-ins when activity is the one they are attached to. */
    public void detachFromActivity(final Activity activity) {
        if (activityBinding == null || activityBinding.getActivity() != activity) return;
        for (final FlutterPlugin plugin : plugins)
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
        activityBinding = null;
    }

    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    public void removeAll() {
        if (activityBinding != null) detachFromActivity(activityBinding.getActivity());
        for (final FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(binding);
        plugins.clear();
    }
}
