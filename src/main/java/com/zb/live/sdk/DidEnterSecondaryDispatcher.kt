/*
 * Adapts the callback's didEnterSecondary call into a plain function value, so
 * SecondaryPresentRunner can hand it to notifySecondaryLifecycle.
 */
package com.zb.live.sdk

internal object DidEnterSecondaryDispatcher : (LiveContainerCallback) -> Unit {
    private fun notifyDidEnterSecondary(callback: LiveContainerCallback) {
        callback.didEnterSecondary()
    }

    override fun invoke(callback: LiveContainerCallback) {
        notifyDidEnterSecondary(callback)
    }
}
