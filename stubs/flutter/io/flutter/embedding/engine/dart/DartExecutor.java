// Stand-in for the Flutter embedding (the host program), not Flutter's code. No Dart runs here:
// the entrypoint args are kept for the code that stands in for Dart, which talks on the Dart
// side's end of the messenger pair.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

public final class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private List<String> entrypointArgs;

    public void executeDartEntrypoint(final DartEntrypoint entrypoint, final List<String> dartEntrypointArgs) {
        // No Dart runs here. A null list throws and a second call overwrites the args, unlike
        // Flutter, which accepts null and ignores a second run.
        entrypointArgs = new ArrayList<>(dartEntrypointArgs);
    }

    /** The args Dart's main would get; null before the entrypoint runs. */
    public List<String> getEntrypointArgs() {
        return entrypointArgs;
    }

    /** The platform's end of the channels. */
    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    /** The Dart side's end of the channels. */
    public BinaryMessenger getDartMessenger() {
        return messenger.getPeer();
    }

    public static final class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        private DartEntrypoint(final String function) {
            dartEntrypointFunctionName = function;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
