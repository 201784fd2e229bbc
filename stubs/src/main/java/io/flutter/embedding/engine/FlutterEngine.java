/*
 * STAND-IN: Flutter's engine, of which the live SDK's plugin uses only the Dart executor's messenger.
 * Flutter's embedding is not served by any registry here; the example that plays the Flutter host
 * creates this and sends method calls through a MethodChannel on its messenger.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
