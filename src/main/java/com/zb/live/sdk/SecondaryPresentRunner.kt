package com.zb.live.sdk

import androidx.core.view.ViewCompat
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zb.live.web.LiveGestureFrameLayout
import app.logging.LoggerHolder

/**
 * Moves the gesture layout from its container into the secondary frame. It then finishes the
 * presentation in order: clear the transition flag, reapply insets, sync visibility, recover the
 * surface, notify listeners and complete preparation with true.
 */
internal class SecondaryPresentRunner(
    private val container: ViewGroup,
    private val layout: LiveGestureFrameLayout,
    private val frame: FrameLayout,
    private val fragment: LiveContainerFragment,
    private val page: String
) : () -> Unit {

    override fun invoke() {
        // A view can have only one parent, so it must leave the container before addView, or
        // addView throws.
        container.removeView(layout)
        frame.addView(
            layout,
            0, // bottom-most child of the frame
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Cleared before the following calls, so they see the transition as finished.
        fragment.secondaryTransitionInFlight = false
        ViewCompat.requestApplyInsets(layout)
        fragment.syncHostVisibility()
        fragment.recoverSurfaceAfterWindowMove()
        fragment.notifySecondaryLifecycle(DidEnterSecondaryDispatcher)
        LoggerHolder.Logger.info(
            "LiveContainerFragment",
            "secondary full-screen presented page=$page"
        )
        fragment.completeSecondaryPreparation(true)
    // If the entry was painted before the move ended, the render notice is replayed with the
    // stored page and room flag, so it is not lost.
    if (fragment.secondaryEntryPainted) {
        fragment.onSecondaryPageRendered(
            fragment.screenCapturePage,
            fragment.screenCaptureRoomVisible
        )
    }
    }
}
