package com.zb.live.sdk

/**
 * The host's settings for the live runtime. [seedHost] is an optional API host the host app knows
 * of; it is probed before the SDK's own seeds and entry points.
 */
data class LiveConfig(
    val appId: String,
    val hostUid: String,
    val apiKey: String,
    val debuggable: Boolean,
    val seedHost: String? = null,
)
