package com.zb.live.web

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.zb.live.sdk.feed.LiveFeedPager
import kotlin.math.abs

/**
 * The container's gesture root. A gesture is judged once it moves past touch slop: vertical goes to
 * the pager when asked for and no panel blocks it (the root takes it from the page and replays it
 * to the pager from its down point); horizontal stays with the page and SDK when they own it
 * (the host may not intercept), otherwise goes to the host's tabs when they switch by swipes.
 */
class LiveGestureFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var panelBlocksPager: Boolean = false
    private var hostTabsBySwipe = false
    private var sdkOwnsHorizontal = false
    private var interceptVertical = false
    private var pager: LiveFeedPager? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var down: MotionEvent? = null
    private var judged = false
    private var toPager = false

    fun cancelActiveGesture() {
        val now = SystemClock.uptimeMillis()
        val cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        dispatchTouchEvent(cancel)
        cancel.recycle()
    }

    fun setSdkControlsHostTabGestures(enabled: Boolean) { hostTabsBySwipe = enabled }
    fun setSdkOwnsHorizontalGesture(owns: Boolean) { sdkOwnsHorizontal = owns }
    fun setInterceptVerticalForPager(active: Boolean) { interceptVertical = active }
    fun setPagerView(pager: LiveFeedPager?) { this.pager = pager }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                down = MotionEvent.obtain(ev)
                if (sdkOwnsHorizontal) parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val start = down ?: return false
                val dx = abs(ev.x - start.x)
                val dy = abs(ev.y - start.y)
                if (judged || (dx <= touchSlop && dy <= touchSlop)) return false
                judged = true
                if (dy > dx) {
                    if (interceptVertical && !panelBlocksPager && pager != null) {
                        parent?.requestDisallowInterceptTouchEvent(true)
                        toPager = true
                        return true
                    }
                } else if (!sdkOwnsHorizontal && hostTabsBySwipe) {
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> reset()
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val target = pager
        if (!toPager || target == null) return false
        down?.let {
            forward(target, it)
            down = null
        }
        forward(target, event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) reset()
        return true
    }

    private fun forward(target: LiveFeedPager, event: MotionEvent) {
        val copy = MotionEvent.obtain(event)
        copy.offsetLocation((scrollX - target.left).toFloat(), (scrollY - target.top).toFloat())
        target.dispatchTouchEvent(copy)
        copy.recycle()
    }

    private fun reset() {
        down?.recycle()
        down = null
        judged = false
        toPager = false
    }
}
