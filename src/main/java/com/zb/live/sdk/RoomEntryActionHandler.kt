/*
 * Handles room-entry actions sent by string name: cancel, submit, painted and prepare. Each call
 * is moved to the UI thread before the fragment is touched. Every branch ends in exactly one ready
 * call, but the prepare branch answers only after prepareSecondaryPresentation calls back and, if
 * needed, after a layout pass. Any unknown action answers false.
 */
package com.zb.live.sdk

import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity

internal class RoomEntryActionHandler(
    private val activity: FragmentActivity,
    private val fragment: LiveContainerFragment
) : (String, String, (Boolean) -> Unit) -> Unit {

    private fun postRoomEntryAction(action: String, entryId: String, ready: (Boolean) -> Unit) {
        // 处理进房动作
        activity.runOnUiThread {
            handleRoomEntryAction(fragment, ready, action, entryId)
        }
    }

    override fun invoke(action: String, entryId: String, ready: (Boolean) -> Unit) {
        postRoomEntryAction(action, entryId, ready)
    }

    companion object {
        /**
         * A static helper, so it reads fragment state only when it runs on the UI thread, not when
         * the action was posted.
         */
        private fun handleRoomEntryAction(
            fragment: LiveContainerFragment,
            ready: (Boolean) -> Unit,
            action: String,
            entryId: String
        ) {
            // A detached fragment or one without views answers false before any action is read.
            if (!fragment.isAdded || !fragment.viewsReady) {
                ready(false)
                return
            }
            when (action) {
                "cancel" -> {
                    // Cancel always answers true once the pending entry has been dropped.
                    fragment.cancelPendingRoomEntry(entryId)
                    ready(true)
                }

                "submit" -> ready(fragment.roomEntryPresentation.submit(entryId))

                "painted" -> {
                    // An entry counts as painted only if it is the one being presented now; only
                    // then is the WebView removed from the secondary window transition.
                    val painted = fragment.roomEntryPresentation.current()?.id() == entryId
                    if (painted) {
                        fragment.secondaryWindowTransition?.removeWebView(fragment.webView)
                    }
                    ready(painted)
                }

                "prepare" -> {
                    // Prepare is refused while already in room mode, or when this entry is no
                    // longer pending, for example after a cancel.
                    if (fragment.isInRoomMode() || !fragment.roomEntryPresentation.isPending(entryId)) {
                        ready(false)
                        return
                    }
                    // A failed preparation also cancels the pending entry, so it does not stay
                    // pending with no presentation behind it.
                    fragment.prepareSecondaryPresentation("room") { success ->
                        if (!success) {
                            fragment.cancelPendingRoomEntry(entryId)
                            ready(false)
                            return@prepareSecondaryPresentation
                        }
                        // The host is notified of the page level before the layout check, so this
                        // happens whether the answer comes now or after layout.
                        fragment.notifyHostPageLevel()
                        val gestureRoot = fragment.gestureRoot
                        // Without a gesture root there is no view to wait on, so the answer is
                        // false.
                        if (gestureRoot == null) {
                            ready(false)
                            return@prepareSecondaryPresentation
                        }
                        // If the root is laid out and no layout is pending, answer at once; otherwise wait
                        // for the next layout pass.
                        if (ViewCompat.isLaidOut(gestureRoot) && !gestureRoot.isLayoutRequested) {
                            ready(fragment.roomEntryPresentation.current()?.id() == entryId)
                        } else {
                            // The presented entry is checked again after layout, since a cancel or
                            // a new entry may have replaced it by then.
                            gestureRoot.addOnLayoutChangeListener(
                                object : View.OnLayoutChangeListener {
                                    override fun onLayoutChange(
                                        view: View,
                                        left: Int,
                                        top: Int,
                                        right: Int,
                                        bottom: Int,
                                        oldLeft: Int,
                                        oldTop: Int,
                                        oldRight: Int,
                                        oldBottom: Int
                                    ) {
                                        // The listener removes itself on its first call, so ready
                                        // is answered once and later layouts do not call it again.
                                        view.removeOnLayoutChangeListener(this)
                                        ready(fragment.roomEntryPresentation.current()?.id() == entryId)
                                    }
                                }
                            )
                        }
                    }
                }

                else -> ready(false)
            }
        }
    }
}
