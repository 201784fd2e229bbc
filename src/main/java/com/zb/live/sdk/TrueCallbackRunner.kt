/*
 * Turns a Boolean callback into a no-argument action that always passes true.
 */
package com.zb.live.sdk

internal class TrueCallbackRunner(private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(true)
    }
}
