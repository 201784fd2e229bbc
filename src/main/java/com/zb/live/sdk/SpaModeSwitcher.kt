/*
 * Switches the page's root element to room mode by adding one class and removing the feed class. A
 * false value does nothing, so this never switches back to feed mode.
 */
package com.zb.live.sdk

internal class SpaModeSwitcher(private val fragment: LiveContainerFragment) : (Boolean) -> Unit {

    private fun applySpaRoomMode(playing: Boolean) {
        if (!playing) return
        fragment.webView.evaluateJavascript(
            "document.documentElement.classList.add('spa-room-mode');" +
                "document.documentElement.classList.remove('spa-feed-mode');",
            null
        )
    }

    override fun invoke(playing: Boolean) {
        applySpaRoomMode(playing)
    }
}
