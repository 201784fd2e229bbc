package com.zb.live.web

import version.VersionInfo

// SKELETON (web issue): signatures only.
class LiveBridge(private val webView: LiveWebView) {
    fun getVersionInfo(): VersionInfo = TODO()
    fun setVersionInfo(info: VersionInfo): Unit = TODO()
    fun emitEvent(event: String, data: Map<String, Any?>): Unit = TODO()
}
