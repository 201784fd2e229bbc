/*
 * Posts a secondary page's rendered notice to the view's queue, then forwards it to
 * onSecondaryPageRendered only if the fragment is still attached with views ready when it runs.
 */
package com.zb.live.sdk

import android.view.View

internal class SecondaryPageRenderHandler(
    private val view: View,
    private val fragment: LiveContainerFragment
) : (String, Boolean) -> Unit {

    private fun postSecondaryPageRendered(page: String, usesRoomShell: Boolean) {
        view.post {
            renderSecondaryPageIfReady(fragment, page, usesRoomShell)
        }
    }

    override fun invoke(page: String, usesRoomShell: Boolean) {
        postSecondaryPageRendered(page, usesRoomShell)
    }

    companion object {
        private fun renderSecondaryPageIfReady(fragment: LiveContainerFragment, page: String, usesRoomShell: Boolean) {
            if (!fragment.isAdded || !fragment.viewsReady) return
            fragment.onSecondaryPageRendered(page, usesRoomShell)
        }
    }
}
