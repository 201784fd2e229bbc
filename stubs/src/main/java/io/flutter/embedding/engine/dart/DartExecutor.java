/*
 * STAND-IN: Flutter's Dart executor, reduced to the one messenger between the Dart side and the
 * platform side (see BinaryMessenger).
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
