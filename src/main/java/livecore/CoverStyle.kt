package livecore

import android.graphics.Color

/** How a slot's cover looks while the room's video is not shown. BLANK_LOADING: a plain dark page. */
enum class CoverStyle(val color: Int) { BLANK_LOADING(Color.rgb(17, 17, 17)) }
