/*
 * Runs the live SDK's Flutter method channel inside a Robolectric test the way a Dart caller
 * would. run starts a local API server and points the SDK at it through a system property. It then
 * wires the plugin into a fresh engine and sends a fixed sequence of channel calls. send waits for
 * one of its three reply callbacks or ten seconds, pumping the main looper meanwhile.
 * showStartedActivity builds whatever Activity the SDK asked to start. main runs the test through
 * JUnit and exits with 0 on success and 1 otherwise.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.livesdk.LiveSdkPlugin;

import com.zb.live.sdk.LiveContainerActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.api.LiveApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Flutter host's part, and no more: a host Activity and a Flutter engine (stand-in) wire
 * the plugin's channel, then send what a Dart app sends, printing every reply. The live platform's
 * API is the local stand-in server, which the SDK finds through its entry-point setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FlutterHostExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(FlutterHostExample.class);
        // Each failure's stack trace is printed before exiting, so a failed run shows why and not
        // just the status.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Assigned in run before the first send; send dereferences it, so calling send earlier would
     * throw NullPointerException.
     */
    private MethodChannel channel;

    @Test
    public void run() {
        LiveApiServer server = LiveApiServer.start();
        // Set before any channel call, so the SDK's entry-point lookup resolves to this server's
        // base URL.
        System.setProperty("live.sdk.entryPoints", server.baseUrl());
        // The uid matches the hostUid that initialize sends below, so getWalletBalance has a
        // wallet on the server to read.
        server.setWallet("flutter-user", 1280, 30);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine();
        LiveSdkPlugin.INSTANCE.setupChannel(host, engine);
        // The channel must use the engine's messenger and the same name the plugin registered in
        // setupChannel, or calls never reach the plugin.
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.cartoonclient/live_sdk");

        send("initialize", Map.of("hostUid", "flutter-user", "theme", "dark", "debuggable", true));
        send("open", Map.of("theme", "dark"));
        // Robolectric only records the startActivity that open makes, so the container must be
        // built here before isOpen can observe it.
        showStartedActivity();
        send("isOpen", null);
        send("getWalletBalance", null);
        send("openRecharge", Map.of("theme", "light"));
        send("close", null);
        // Half a second of looper pumping lets the work that close posted finish before isOpen is
        // asked again.
        idle(500);
        send("isOpen", null);
        server.stop();
    }

    /** The system's part: the Activity the SDK started is created and shown. */
    private void showStartedActivity() {
        // Takes and removes the oldest recorded start request; null when open started nothing, and
        // then only the idle runs.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null) {
            // setup drives the Activity through create, start and resume, as the system would when
            // showing it.
            Robolectric.buildActivity(LiveContainerActivity.class, intent).setup();
        }
        idle(1500);
    }

    private void send(String method, Object arguments) {
        // A one-element array, because the anonymous Result can't assign a captured local; the
        // wait loop below reads the flag.
        boolean[] answered = {false};
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answered[0] = true;
                System.out.println(method + " -> " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                answered[0] = true;
                System.out.println(method + " -> error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                answered[0] = true;
                System.out.println(method + " -> not implemented");
            }
        });
        // Ten-second deadline: on timeout send returns with nothing printed, and the next call
        // goes out anyway.
        long end = System.currentTimeMillis() + 10_000;
        while (!answered[0] && System.currentTimeMillis() < end) {
            // Pumping the main looper lets replies posted to it run; without it a posted reply
            // would never set the flag.
            idle(20);
        }
    }

    /** Lets the main thread run what the SDK posted, while its background work goes on. */
    private static void idle(long millis) {
        // Uses do-while, so the looper is drained at least once even when millis is 0, then every
        // 10 ms until the deadline.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early rather than swallowing the
                // interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
