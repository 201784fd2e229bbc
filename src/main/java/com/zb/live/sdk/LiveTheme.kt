package com.zb.live.sdk

/**
 * Live UI theme.
 */
enum class LiveTheme { LIGHT, DARK }
