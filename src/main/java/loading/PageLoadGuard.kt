/*
 * Decides when to block the entry page behind a failure cover, driven by the host's page
 * callbacks. A generation counter stamps every probe chain. onPageStarted, onMainFrameError and
 * release each bump it, so any queued chain stops at its next check. A finished page that never
 * probes ready shows the cover after the fifth miss, following five 300 ms delays plus the probe's
 * own answer times.
 */
package loading

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zb.live.web.LiveGestureFrameLayout
import res.R
import version.VersionInfo

/**
 * Guards the entry page. A main-frame error, or a finished page that the readiness probe never
 * finds ready (PROBE_ATTEMPTS probes, PROBE_DELAY_MS apart), shows a blocking cover with Retry
 * (hides it and loads the entry again) and Close. Each page start or failure drops pending probes.
 */
class PageLoadGuard(
    private val root: LiveGestureFrameLayout,
    private val dark: Boolean,
    private val versionProvider: () -> VersionInfo,
    private val readinessProbe: ((Boolean) -> Unit) -> Unit,
    private val entryLoader: () -> Unit,
    private val closeAction: () -> Unit,
    private val blockingChanged: (Boolean) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var cover: View? = null
    /**
     * Set by a main-frame error and cleared only at the next page start, so a finish after an
     * error starts no probes.
     */
    private var failed = false
    private var generation = 0

    fun onPageStarted(url: String?) {
        generation++
        failed = false
    }

    fun onPageFinished(url: String?) {
        if (failed) return
        // The bump both stamps this chain and cancels any older chain.
        probe(++generation, 1)
    }

    fun onMainFrameError(url: String) {
        generation++
        failed = true
        showCover()
    }

    fun release() {
        generation++
        handler.removeCallbacksAndMessages(null)
        cover?.let { root.removeView(it) }
        cover = null
    }

    private fun probe(token: Int, attempt: Int) {
        handler.postDelayed({
            // The token is checked before probing and again when the answer arrives, since a newer
            // load may have begun in between.
            if (token != generation) return@postDelayed
            readinessProbe { ready ->
                if (token != generation) return@readinessProbe
                when {
                    ready -> hideCover()
                    // A miss on attempts 1 to 4 schedules another probe after PROBE_DELAY_MS, and
                    // a miss on attempt 5 shows the cover.
                    attempt < PROBE_ATTEMPTS -> probe(token, attempt + 1)
                    else -> showCover()
                }
            }
        }, PROBE_DELAY_MS)
    }

    private fun showCover() {
        // Repeated errors or misses add no second cover and no second blockingChanged(true).
        if (cover != null) return
        val context = root.context
        val textColor = if (dark) Color.WHITE else Color.parseColor("#333333")
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(ContextCompat.getColor(context,
                if (dark) R.color.live_container_bg_dark else R.color.live_container_bg_light))
            // The cover is clickable, so taps on it go no further, and translationZ draws it above
            // root's other children.
            isClickable = true
            translationZ = 1000f
        }
        fun text(value: String, size: Float) = TextView(context).apply {
            text = value
            textSize = size
            setTextColor(textColor)
            gravity = Gravity.CENTER
        }
        column.addView(text("页面加载失败，请检查网络后重试", 16f))
        column.addView(text("版本 " + versionProvider().packageVersion, 12f))
        column.addView(Button(context).apply {
            text = "重试"
            setOnClickListener {
                hideCover()
                entryLoader()
            }
        })
        column.addView(Button(context).apply {
            text = "关闭"
            setOnClickListener { closeAction() }
        })
        cover = column
        root.addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        blockingChanged(true)
    }

    private fun hideCover() {
        val view = cover ?: return
        cover = null
        root.removeView(view)
        blockingChanged(false)
    }

    private companion object {
        const val PROBE_DELAY_MS = 300L
        const val PROBE_ATTEMPTS = 5
    }
}
