/*
 * Adapts the callback's willEnterSecondary call into a plain function value for code that takes a
 * LiveContainerCallback consumer.
 */
package com.zb.live.sdk

internal object WillEnterSecondaryDispatcher : (LiveContainerCallback) -> Unit {
    private fun notifyWillEnterSecondary(callback: LiveContainerCallback) {
        callback.willEnterSecondary()
    }

    override fun invoke(callback: LiveContainerCallback) {
        notifyWillEnterSecondary(callback)
    }
}
