/*
 * Watches every Activity lifecycle event in the application and keeps LiveSdkPlugin's shared weak
 * reference pointing at the SDK container Activity. It sets the reference when a container is
 * created and clears it when that same instance is destroyed; LiveSdkPlugin.isOpen reads this
 * reference.
 */
package app.livesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the live SDK container Activity so {@link LiveSdkPlugin} can report
 * whether the SDK is currently presenting.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The match is a substring test on the fully qualified class name, so nested classes of
        // the container also match.
        if (activity.getClass().getName().contains("com.zb.live.sdk.LiveContainer")) {
            LiveSdkPlugin.setLiveActivity(new WeakReference<>(activity));
        }
    }

    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check means that destroying an older container never clears the reference
        // to a newer one.
        if (LiveSdkPlugin.getLiveActivity().get() == activity) {
            LiveSdkPlugin.getLiveActivity().clear();
        }
    }
}
