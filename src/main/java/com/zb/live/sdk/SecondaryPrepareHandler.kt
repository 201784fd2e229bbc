/*
 * Runs secondary preparation on the UI thread. This is immediate when the call is already on that
 * thread, and posted otherwise.
 */
package com.zb.live.sdk

import androidx.fragment.app.FragmentActivity

internal class SecondaryPrepareHandler(
    private val activity: FragmentActivity,
    private val fragment: LiveContainerFragment
) : (String, (Boolean) -> Unit) -> Unit {

    private fun postSecondaryPrepare(page: String, ready: (Boolean) -> Unit) {
        // 准备次级展示
        activity.runOnUiThread {
            prepareSecondaryIfReady(fragment, ready, page)
        }
    }

    override fun invoke(page: String, ready: (Boolean) -> Unit) {
        postSecondaryPrepare(page, ready)
    }

    companion object {
        private fun prepareSecondaryIfReady(fragment: LiveContainerFragment, ready: (Boolean) -> Unit, page: String) {
            // A fragment that is gone answers false at once, so the caller's ready callback is
            // still answered.
            if (!fragment.isAdded || !fragment.viewsReady) {
                ready(false)
                return
            }
            fragment.prepareSecondaryPresentation(page, ready)
        }
    }
}
