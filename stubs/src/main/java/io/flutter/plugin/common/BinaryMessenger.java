/*
 * STAND-IN: Flutter's messenger between Dart and the platform. Here both sides live in one process:
 * it keeps the method-call handler each channel name has registered, and MethodChannel.invokeMethod
 * (the Dart side's call) is delivered to that handler.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
}
