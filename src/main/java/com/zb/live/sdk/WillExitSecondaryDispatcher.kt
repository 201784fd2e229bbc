/*
 * Adapts the callback's willExitSecondary call into a plain function value for code that takes a
 * LiveContainerCallback consumer.
 */
package com.zb.live.sdk

internal object WillExitSecondaryDispatcher : (LiveContainerCallback) -> Unit {
    private fun notifyWillExitSecondary(callback: LiveContainerCallback) {
        callback.willExitSecondary()
    }

    override fun invoke(callback: LiveContainerCallback) {
        notifyWillExitSecondary(callback)
    }
}
