/*
 * Treats a network as usable only when its capabilities are present and report both internet
 * access and validation; isUsable just delegates to that check.
 */
package app.lease;

import android.net.NetworkCapabilities;

public abstract class NetworkCapabilityChecks {

    public static final boolean hasRequiredCapabilities(NetworkCapabilities nc) {
        return nc != null
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static final boolean isUsable(NetworkCapabilities nc) {
        return hasRequiredCapabilities(nc);
    }
}
