package com.zb.live.web

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zb.live.sdk.feed.LiveFeedPager

// SKELETON (web issue): signatures only.
class LiveGestureFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var panelBlocksPager: Boolean = false
    fun cancelActiveGesture(): Unit = TODO()
    fun setSdkControlsHostTabGestures(enabled: Boolean): Unit = TODO()
    fun setSdkOwnsHorizontalGesture(owns: Boolean): Unit = TODO()
    fun setInterceptVerticalForPager(active: Boolean): Unit = TODO()
    fun setPagerView(pager: LiveFeedPager?): Unit = TODO()
}
