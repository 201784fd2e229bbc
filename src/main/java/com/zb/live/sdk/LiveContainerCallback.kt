package com.zb.live.sdk

import app.nav.PageLevel

/**
 * Host-side notices from an embedded live container. Every method has an empty default, so a host
 * implements only what it needs.
 */
interface LiveContainerCallback {
    fun willEnterSecondary() {}
    fun didEnterSecondary() {}
    fun willExitSecondary() {}
    fun didExitSecondary() {}
    fun onPageLevelChanged(level: PageLevel) {}
    fun onRequestClose() {}
    fun onModeChanged(mode: String) {}
    fun onHostTabSwitchRequested(direction: LiveTabDirection) {}
}
