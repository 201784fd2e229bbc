package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController

class CoverVisibilityHandler(
    private val feed: LiveFeedController
) : (Boolean) -> Unit {
    fun setVisible(value: Boolean) {
        feed.setCoverVisible(value = value)
    }

    /**
     * The cover visibility is forwarded unchanged to the feed.
     */
    override fun invoke(visible: Boolean) {
        setVisible(value = visible)
    }
}
