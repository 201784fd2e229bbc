package livecore

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.zb.live.sdk.feed.LiveSpinnerView
import model.LiveRoom

/**
 * One page of the feed pager: from bottom to top a TextureView for the room's video (rooms with
 * video only), the cover, the mask that hides video the viewer may not see, and the entitlement
 * loading spinner.
 */
class PagerSlot(context: Context) : FrameLayout(context) {
    var roomId: String? = null
        private set
    var entitlementLoading: Boolean = false
        set(value) {
            field = value
            spinner.visibility = if (value) VISIBLE else GONE
        }
    private var texture: TextureView? = null
    internal val cover = View(context)
    internal val mask = View(context)
    private val spinner = LiveSpinnerView(context, null)

    init {
        addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(mask, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(spinner, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        mask.visibility = GONE
        spinner.visibility = GONE
    }

    /** Shows [room]'s cover in [style]; a new room drops the old video surface. */
    fun bind(room: LiveRoom?, style: CoverStyle) {
        if (room?.roomId != roomId) release()
        roomId = room?.roomId
        cover.setBackgroundColor(style.color)
        setStreamActive(false)
        if (room?.hasVideo == true && texture == null) {
            texture = TextureView(context).also { addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        }
    }

    fun getTexture(): TextureView? = texture

    /** Active: the video shows; otherwise the cover hides it. */
    fun setStreamActive(active: Boolean) {
        cover.visibility = if (active) GONE else VISIBLE
        mask.visibility = GONE
    }

    fun release() {
        texture?.let { removeView(it) }
        texture = null
    }

    /** Masked video: an opaque mask over ready video ([active]), else the cover. */
    fun setMask(active: Boolean, appAccessDenied: Boolean) {
        cover.visibility = if (active) GONE else VISIBLE
        mask.setBackgroundColor(if (appAccessDenied) Color.BLACK else Color.rgb(34, 24, 40))
        mask.visibility = if (active) VISIBLE else GONE
    }
}
