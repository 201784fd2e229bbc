/*
 * Two-way direction used when stepping between live tabs.
 */
package com.zb.live.sdk

enum class LiveTabDirection {
    PREVIOUS,
    NEXT
}
