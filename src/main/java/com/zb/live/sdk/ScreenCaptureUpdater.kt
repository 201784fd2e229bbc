/*
 * Updates the screen-capture state for a page. The work is posted to the view's message queue and
 * skipped if the fragment has lost its views by the time it runs.
 */
package com.zb.live.sdk

import android.view.View

internal class ScreenCaptureUpdater(
    private val view: View,
    private val fragment: LiveContainerFragment
) : (String, Boolean) -> Unit {

    private fun postScreenCaptureUpdate(page: String, inRoom: Boolean) {
        // 更新防录屏
        view.post {
            refreshScreenCapture(fragment, inRoom, page)
        }
    }

    override fun invoke(page: String, inRoom: Boolean) {
        postScreenCaptureUpdate(page, inRoom)
    }

    companion object {
        private fun refreshScreenCapture(fragment: LiveContainerFragment, inRoom: Boolean, page: String) {
            if (!fragment.isAdded || !fragment.viewsReady) return
            // In a room, the entry being presented now is marked shown before the capture state
            // changes; if nothing is presented, only the state update runs.
            if (inRoom) {
                val presentedEntry = fragment.roomEntryPresentation.current()
                presentedEntry?.let { fragment.roomEntryPresentation.markShown(it.id()) }
            }
            fragment.updateScreenCaptureState(page, inRoom)
        }
    }
}
