/*
 * A Boolean callback that ignores its value, for callers needing any handler.
 */
package com.zb.live.sdk

internal object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}
