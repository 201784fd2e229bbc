/*
 * Checks that NetworkCapabilityChecks.isUsable rejects null and accepts only a capability set
 * holding both INTERNET and VALIDATED.
 */
package app.lease

import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkCapabilityChecksTest {
    /**
     * Builds an empty NetworkCapabilities through Robolectric and adds each given constant via its
     * shadow; with no arguments the set holds no capabilities.
     */
    private fun caps(vararg capabilities: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also { nc -> capabilities.forEach { shadowOf(nc).addCapability(it) } }

    @Test
    fun usableOnlyWithValidatedInternet() {
        // All four inputs are mapped at once, so they are compared as one list in the order null,
        // internet only, validated only, both.
        assertEquals(
            listOf(false, false, false, true),
            listOf(null, caps(NET_CAPABILITY_INTERNET), caps(NET_CAPABILITY_VALIDATED),
                caps(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)).map { NetworkCapabilityChecks.isUsable(it) },
        )
    }
}
