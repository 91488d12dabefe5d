// Stand-in for the Flutter embedding (the host program), not Flutter's code.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        /** True when the listener took the result. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
