/*
 * Bridges a Flutter MethodChannel to the native live SDK. setupChannel registers the lifecycle
 * tracker once per process and installs a handler that sends each method name to an SDK call; it
 * replies with success, notImplemented or a live_sdk_error. initialize and getWalletBalance reply
 * later, from SDK callbacks. The shared static state is the weak reference to the container
 * Activity, which ActivityTracker writes and isOpen reads, plus a main-looper Handler that
 * WalletBalanceForwarder uses.
 */
package app.livesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTheme;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.text.StringsKt;

/**
 * Host bridge for the live SDK. Flutter drives every action through the
 * {@link MethodChannel} named by {@link #CHANNEL}; this class forwards them
 * to the {@code com.zb.live.sdk.LiveSDK} native SDK.
 */
public final class LiveSdkPlugin {

    private static final String TAG = "LiveSdkPlugin";
    private static final String CHANNEL = "com.cartoonclient/live_sdk";

    public static final LiveSdkPlugin INSTANCE = new LiveSdkPlugin();

    /** Main-thread scheduler for wallet-balance callbacks. */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The currently-shown SDK container Activity, or null. */
    private static WeakReference<Activity> liveActivity = new WeakReference<>(null);
    /**
     * This flag is never reset, so only the first setupChannel call registers a tracker, on that
     * Activity's Application.
     */
    private static boolean callbacksRegistered = false;

    private LiveSdkPlugin() {}

    public static WeakReference<Activity> getLiveActivity() {
        return liveActivity;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void setLiveActivity(WeakReference<Activity> activity) {
        liveActivity = activity;
    }

    /** Wire the MethodChannel for a freshly-created FlutterEngine. */
    public final void setupChannel(Activity activity, FlutterEngine flutterEngine) {
        if (!callbacksRegistered) {
            callbacksRegistered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new ActivityTracker());
        }

        // Each call installs a new handler that captures this activity; initialize, open and
        // openRecharge use that captured activity.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
            .setMethodCallHandler((call, result) -> {
                try {
                    if (call.method == null) {
                        result.notImplemented();
                        return;
                    }
                    switch (call.method) {
                        case "initialize": {
                            String hostUid = call.argument("hostUid");
                            String theme = call.argument("theme");
                            Boolean dev = call.argument("debuggable");
                            // A missing or null debuggable argument becomes false.
                            boolean debuggable = dev != null && dev;
                            // Flutter supplies hostUid, theme and debuggable; the host
                            // credentials are set in initialize.
                            initialize(activity, hostUid, debuggable, parseTheme(theme), result);
                            break;
                        }
                        case "isInitialized":
                            result.success(LiveSDK.isInitialized());
                            break;
                        case "isAuthReady":
                            result.success(LiveSDK.isAuthReady());
                            break;
                        case "isOpen":
                            result.success(isOpen());
                            break;
                        case "open":
                            // A missing theme argument falls through parseTheme to DARK.
                            LiveSDK.open(activity, parseTheme(call.argument("theme")));
                            // Replies true as soon as the SDK call returns, without waiting for
                            // the screen to appear.
                            result.success(true);
                            break;
                        case "openRecharge":
                            LiveSDK.openRecharge(activity, parseTheme(call.argument("theme")));
                            result.success(true);
                            break;
                        case "close":
                            LiveSDK.close();
                            result.success(true);
                            break;
                        case "getWalletBalance":
                            // No reply is sent here; WalletBalanceForwarder answers when the SDK
                            // calls back.
                            fetchWalletBalance(result);
                            break;
                        default:
                            result.notImplemented();
                    }
                } catch (Throwable t) {
                    // Any Throwable, including the checked security exceptions declared by
                    // initialize, becomes a live_sdk_error. If the Throwable has no message, the
                    // simple class name is sent instead, e.g. "NullPointerException".
                    Log.e(TAG, call.method + " failed", t);
                    String msg = t.getMessage();
                    result.error("live_sdk_error", msg != null ? msg : t.getClass().getSimpleName(), null);
                }
            });
    }

    // ---- actions ---------------------------------------------------------

    public final void initialize(Activity activity, String hostUid, boolean debuggable,
                                 LiveTheme theme, MethodChannel.Result result)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // Trimming means null, "" and "   " all fail the empty check and get an error reply before
        // the SDK is touched.
        String uid = hostUid != null ? StringsKt.trim(hostUid).toString() : "";
        if (uid.isEmpty()) {
            result.error("live_sdk_error", "hostUid is empty", null);
            return;
        }
        // Replies to Flutter only once, even if the SDK reports auth more than once.
        final boolean[] replied = {false};
        // A one-element array lets the callback lambda change the flag, since captured locals must
        // be effectively final.
        LiveSDK.initialize(
            activity.getApplicationContext(),
            new LiveConfig(
                "MERCHANT_ID_PLACEHOLDER",
                uid,
                "API_KEY_PLACEHOLDER",
                debuggable,
                null),
            theme,
            (success, error) -> {
                if (!replied[0]) {
                    replied[0] = true;
                    Map<String, Object> payload = new LinkedHashMap<>();
                    payload.put("success", success);
                    payload.put("error", error);
                    result.success(payload);
                }
                // Failures are logged on every callback, even after the single reply has been
                // sent.
                if (!success) {
                    Log.w(TAG, "auth failed: " + error);
                }
                // The callback is a Kotlin function type, so it must return Unit.INSTANCE.
                return Unit.INSTANCE;
            });
    }

    /**
     * Reports open only while the tracked Activity is still reachable and is neither finishing nor
     * destroyed. After ActivityTracker clears the reference or the Activity is collected, get()
     * returns null and this is false.
     */
    private static boolean isOpen() {
        Activity current = liveActivity.get();
        return current != null && !current.isFinishing() && !current.isDestroyed();
    }

    public final void fetchWalletBalance(MethodChannel.Result result) {
        LiveSDK.getWalletBalance(new WalletBalanceForwarder(result));
    }

    /**
     * The comparison ignores case, so "LIGHT" selects LIGHT; null, "dark" or any other string
     * selects DARK.
     */
    public final LiveTheme parseTheme(String value) {
        if ("light".equalsIgnoreCase(value)) {
            return LiveTheme.LIGHT;
        }
        return LiveTheme.DARK;
    }
}
