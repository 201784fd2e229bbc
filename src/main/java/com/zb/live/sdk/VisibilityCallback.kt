package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController

class VisibilityCallback(
    private val feed: LiveFeedController
) : (Boolean) -> Unit {
    fun setVisible(value: Boolean) {
        feed.setCoverVisible(value = value)
    }

    /**
     * p1 is the cover visibility, forwarded unchanged to the feed.
     */
    override fun invoke(p1: Boolean) {
        setVisible(value = p1)
    }
}
