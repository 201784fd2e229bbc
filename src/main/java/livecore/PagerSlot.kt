package livecore

import android.content.Context
import android.view.TextureView
import android.widget.FrameLayout
import model.LiveRoom

// SKELETON (feed issue): signatures only.
class PagerSlot(context: Context) : FrameLayout(context) {
    var roomId: String? = null
    var entitlementLoading: Boolean = false
    fun bind(room: LiveRoom?, style: CoverStyle): Unit = TODO()
    fun getTexture(): TextureView? = TODO()
    fun setStreamActive(active: Boolean): Unit = TODO()
    fun release(): Unit = TODO()
    fun setMask(active: Boolean, appAccessDenied: Boolean): Unit = TODO()
}
