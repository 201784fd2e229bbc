/*
 * Function object that opens the feed page on the fragment.
 */
package com.zb.live.sdk

class OpenFeedAction(
    private val fragment: LiveContainerFragment
) : () -> Unit {
    override fun invoke() {
        fragment.openFeedPage()
    }
}
