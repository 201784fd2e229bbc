package loading

import com.zb.live.web.LiveGestureFrameLayout
import version.VersionInfo

// SKELETON (web issue): signatures only.
class PageLoadGuard(
    private val root: LiveGestureFrameLayout,
    private val dark: Boolean,
    private val versionProvider: () -> VersionInfo,
    private val readinessProbe: ((Boolean) -> Unit) -> Unit,
    private val entryLoader: () -> Unit,
    private val closeAction: () -> Unit,
    private val blockingChanged: (Boolean) -> Unit,
) {
    fun onPageStarted(url: String?): Unit = TODO()
    fun onPageFinished(url: String?): Unit = TODO()
    fun onMainFrameError(url: String): Unit = TODO()
    fun release(): Unit = TODO()
}
