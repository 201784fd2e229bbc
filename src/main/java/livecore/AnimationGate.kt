package livecore

/** Tokens for the pager's animations: only the latest token, of an animation not canceled, is current. */
class AnimationGate {
    private var current = 0

    fun issue(): Int = ++current

    fun isCurrent(token: Int, canceled: Boolean): Boolean = !canceled && token == current

    /** Makes every token issued so far stale. */
    fun invalidate() {
        current++
    }
}
