/*
 * Builds a script that stores the session JSON on window and, if the LiveBridge handler exists,
 * sends it as an auth_session event through the fragment's WebView.
 */
package com.zb.live.sdk

import auth.SessionPayloads

import org.json.JSONObject

class AuthSessionInjector(
    private val session: JSONObject,
    private val fragment: LiveContainerFragment
) {
    suspend fun inject() {
        val value = SessionPayloads.sessionJson(session)
        val js = "window.__LIVE_SESSION__=${value};" +
            "window.LiveBridge && window.LiveBridge.onNativeEvent && " +
            "window.LiveBridge.onNativeEvent({event:'auth_session',data:$value});"
        fragment.webView.evaluateJavascript(js, null)
    }
}
