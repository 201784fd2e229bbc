/*
 * Passes the exit-secondary signal straight to the given container callback.
 */
package com.zb.live.sdk

fun notifyExitSecondary(callback: LiveContainerCallback) {
    callback.didExitSecondary()
}
