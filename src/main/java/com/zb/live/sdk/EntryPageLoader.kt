/*
 * Loads the container's entry page for one load generation. The base URL and version info are read
 * on the calling coroutine context, and all fragment and WebView work then runs on the main
 * thread.
 */
package com.zb.live.sdk

import android.content.Context
import app.lease.LiveSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import version.VersionInfo

internal class EntryPageLoader(
    private val context: Context,
    private val fragment: LiveContainerFragment,
    private val generation: Int
) {

    suspend fun load() {
        val baseUrl = LiveSdk.config().baseUrl()
        val version = VersionInfo.create(context, baseUrl)
        withContext(Dispatchers.Main) {
            // A load whose generation no longer matches entryLoadGeneration is dropped, so a later
            // load cannot be overwritten by an older one.
            if (!fragment.isAdded || !fragment.viewsReady || generation != fragment.entryLoadGeneration) {
                return@withContext
            }
            fragment.bridge.setVersionInfo(version)
            // The base is everything before the last slash, so "a/b/index.html" gives "a/b/", and
            // a URL with no slash is kept whole.
            val base = baseUrl.substringBeforeLast('/')
            fragment.h5BaseUrl = if (base.endsWith('/')) base else "$base/"
            // Asset URLs always get a slash appended to the base, even when the check above
            // already found one.
            if (baseUrl.contains("android_asset")) {
                fragment.h5BaseUrl = base + "/"
            }

            fragment.webView.loadUrl(fragment.containerPage.pageUrl(baseUrl))
            fragment.enterLiveModuleIfNeeded(version)
        }
    }
}
