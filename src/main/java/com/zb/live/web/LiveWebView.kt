package com.zb.live.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

// SKELETON (web issue): signatures only.
class LiveWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    fun attachBridge(bridge: LiveBridge): Unit = TODO()
    fun onHostResume(): Unit = TODO()
    fun onHostPause(): Unit = TODO()
    fun release(): Unit = TODO()
    fun setPassThroughTopInsetPx(px: Int): Unit = TODO()
    fun setPanelBlocksPassThrough(blocks: Boolean): Unit = TODO()
    fun setPassThroughTouches(enabled: Boolean): Unit = TODO()
    fun setRoomChromePassThrough(enabled: Boolean): Unit = TODO()
}
