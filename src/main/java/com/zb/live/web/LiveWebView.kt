package com.zb.live.web

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * The live page's WebView. Pass-through rule: while the page is transparent over the native layers
 * (feed pass-through or room chrome pass-through on) and nothing blocks it (panel, keyboard, load
 * failure), a touch that starts below the header strip is refused on ACTION_DOWN, so the parent
 * offers it to the views beneath; the header strip and every other touch stay with the page.
 */
class LiveWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private var topInsetPx = 0
    private var panelBlocks = false
    private var passThrough = false
    private var roomChromePassThrough = false

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun attachBridge(bridge: LiveBridge) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(bridge, BRIDGE_NAME)
    }

    fun onHostResume() {
        onResume()
        resumeTimers()
    }

    fun onHostPause() {
        onPause()
        pauseTimers()
    }

    fun release() {
        removeJavascriptInterface(BRIDGE_NAME)
        stopLoading()
        destroy()
    }

    fun setPassThroughTopInsetPx(px: Int) { topInsetPx = px }
    fun setPanelBlocksPassThrough(blocks: Boolean) { panelBlocks = blocks }
    fun setPassThroughTouches(enabled: Boolean) { passThrough = enabled }
    fun setRoomChromePassThrough(enabled: Boolean) { roomChromePassThrough = enabled }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN && (passThrough || roomChromePassThrough) &&
            !panelBlocks && event.y >= topInsetPx
        ) {
            return false
        }
        return super.dispatchTouchEvent(event)
    }

    companion object {
        const val BRIDGE_NAME = "NativeBridge"
    }
}
