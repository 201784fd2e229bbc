package com.zb.live.sdk

/**
 * Like WillExitSecondaryDispatcher, this reports willExitSecondary to the given callback.
 */
internal object ExitSecondaryCallbackDispatcher : (LiveContainerCallback) -> Unit {
    private fun notifySecondaryExitPending(callback: LiveContainerCallback) {
        callback.willExitSecondary()
    }

    override fun invoke(callback: LiveContainerCallback) {
        notifySecondaryExitPending(callback)
    }
}
