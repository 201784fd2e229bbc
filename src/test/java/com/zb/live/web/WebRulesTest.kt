/*
 * Checks the web layer's building blocks without a page loaded. It covers JsonSanitizer output,
 * PageLoadGuard's probe and cover cycle on the looper's fake clock, how LiveWebView and
 * LiveGestureFrameLayout route touches, and where VersionInfo reads the package version. The
 * load-guard and touch tests drive the main looper and dispatch MotionEvents by hand, so their
 * expected lists fix the exact order of events.
 */
package com.zb.live.web

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import auth.SessionPayloads
import com.zb.live.sdk.feed.LiveFeedPager
import java.time.Duration
import json.JsonSanitizer
import kotlinx.coroutines.runBlocking
import loading.PageLoadGuard
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.api.LiveApiServer
import version.VersionInfo

/** The rules the web layer rests on: script-safe JSON, the load guard, touch routing, the version. */
@RunWith(RobolectricTestRunner::class)
class WebRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the main looper, whose fake clock the load-guard test advances.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun sanitizedJsonOpensAndEndsNoScriptAndParsesBack() {
        val text = "</script><!-- a&b \u2028\u2029 \"q\""
        val json = JSONObject().put("t", text)
        val out = JsonSanitizer.sanitize(json)
        // The output holds no raw <, >, &, U+2028 or U+2029, yet it parses back to the same
        // string.
        assertFalse(out.any { it in "<>&\u2028\u2029" })
        assertEquals(text, JSONObject(out).getString("t"))
        // SessionPayloads.sessionJson yields exactly the sanitizer's output for the same object.
        assertEquals(out, SessionPayloads.sessionJson(json))
    }

    @Test
    fun loadGuardProbesFinishedPagesAndBlocksUntilRetry() {
        val root = LiveGestureFrameLayout(app, null)
        val log = ArrayList<String>()
        var ready = false
        var probes = 0
        // The probe counts each call and answers with ready; the last three callbacks log reloads,
        // closes and changes of the blocking state.
        val guard = PageLoadGuard(root, true, { VersionInfo("2.3.4") }, { probes++; it(ready) },
            { log += "load" }, { log += "close" }, { log += "blocking $it" })
        // Finds a cover button by its label; the cover is root's only child while it is shown.
        fun button(label: String) = (root.getChildAt(0) as ViewGroup).let { cover ->
            (0 until cover.childCount).map { cover.getChildAt(it) as TextView }.first { it.text == label } }

        // Never ready: five probes 300 ms apart, then the cover.
        guard.onPageStarted("e")
        guard.onPageFinished("e")
        // At 1200 ms only four probes have run and no cover is shown; the fifth probe, one step
        // later, fails and the cover appears.
        looper.idleFor(Duration.ofMillis(1200))
        assertEquals(4 to 0, probes to root.childCount)
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(1, root.childCount)
        // The version button shows the VersionInfo supplied to the guard.
        assertEquals("版本 2.3.4", button("版本 2.3.4").text)
        // This button removes the cover; the log shows the click as "blocking false" followed by
        // "load".
        button("重试").performClick()
        assertEquals(0, root.childCount)

        ready = true
        guard.onPageStarted("e")
        guard.onPageFinished("e")
        // A ready page needs a single probe: the count goes from 5 to 6, and no cover appears even
        // after 3 s.
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(6 to 0, probes to root.childCount)

        // A main-frame error blocks at once; the error page's finish is not probed.
        guard.onPageStarted("e")
        guard.onMainFrameError("e")
        guard.onPageFinished("e")
        looper.idleFor(Duration.ofSeconds(3))
        // The error page is not probed, and the cover is up at once.
        assertEquals(6 to 1, probes to root.childCount)
        // This button logs close; after it and release, no cover remains.
        button("关闭").performClick()
        guard.release()
        assertEquals(0, root.childCount)
        assertEquals(listOf("blocking true", "blocking false", "load", "blocking true", "close"), log)
    }

    /**
     * Both times are 0 and there is no meta state; only the action and the coordinates matter to
     * the views under test.
     */
    private fun touch(target: View, action: Int, x: Float, y: Float) =
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Lays the view out at 100 by 400 so that hit-testing has real bounds.
     */
    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 400)
    }

    @Test
    fun pageGivesTouchesBelowItsHeaderToViewsBeneathWhenPassingThrough() {
        val got = ArrayList<String>()
        val parent = FrameLayout(app)
        fun View.record(name: String) = setOnTouchListener { _, e -> if (e.actionMasked == 0) got += name; true }
        parent.addView(View(app).apply { record("beneath") })
        val web = LiveWebView(app, null).apply { record("page") }
        parent.addView(web)
        layOut(parent)
        web.right = 100 // Robolectric's WebView lays itself out to nothing
        web.bottom = 400
        web.setPassThroughTopInsetPx(40)
        // Without pass-through, the page, added last and so drawn on top, takes the touch.
        touch(parent, MotionEvent.ACTION_DOWN, 50f, 100f)
        web.setPassThroughTouches(true)
        touch(parent, MotionEvent.ACTION_DOWN, 50f, 100f)
        touch(parent, MotionEvent.ACTION_DOWN, 50f, 20f)
        // A panel that blocks pass-through keeps the touch on the page even with pass-through on.
        web.setPanelBlocksPassThrough(true)
        touch(parent, MotionEvent.ACTION_DOWN, 50f, 100f)
        web.setPanelBlocksPassThrough(false)
        web.setPassThroughTouches(false)
        // Room chrome pass-through on its own also lets a touch below the 40 px header reach the
        // view beneath.
        web.setRoomChromePassThrough(true)
        touch(parent, MotionEvent.ACTION_DOWN, 50f, 100f)
        // One entry per ACTION_DOWN, in order: pass-through off, on below the header, on inside
        // the header, panel blocking, room chrome only.
        assertEquals(listOf("page", "beneath", "page", "page", "beneath"), got)
    }

    @Test
    fun gestureRootHandsVerticalDragsToPagerAndHorizontalOnesToHostTabs() {
        val got = ArrayList<String>()
        val disallow = ArrayList<Boolean>()
        val host = object : FrameLayout(app) {
            override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                disallow += disallowIntercept
                super.requestDisallowInterceptTouchEvent(disallowIntercept)
            }
        }
        val root = LiveGestureFrameLayout(app, null)
        // The pager's own paging is off: the test sees what it is handed.
        val pager = LiveFeedPager(app, null).apply {
            scrollEnabled = false
            setOnTouchListener { _, e -> got += "pager ${e.actionMasked} ${e.y}"; true }
        }
        root.addView(View(app).apply { setOnTouchListener { _, e -> got += "page ${e.actionMasked}"; true } })
        host.addView(root)
        layOut(host)
        root.setPagerView(pager)
        // With vertical interception on, the root takes over a vertical drag and feeds it to the
        // pager.
        root.setInterceptVerticalForPager(true)
        fun gesture(dx: Float, dy: Float) {
            touch(host, MotionEvent.ACTION_DOWN, 50f, 100f)
            touch(host, MotionEvent.ACTION_MOVE, 50f + dx, 100f + dy)
            touch(host, MotionEvent.ACTION_MOVE, 50f + 2 * dx, 100f + 2 * dy)
        }

        gesture(0f, 60f)
        touch(host, MotionEvent.ACTION_UP, 50f, 220f)
        // The first 60 px move makes the root intercept. The page gets its down and then a cancel
        // (3). The pager gets a down at the starting y of 100, then the second move at 220 and the
        // up. The host is asked once to stop intercepting.
        assertEquals(listOf("page 0", "page 3", "pager 0 100.0", "pager 2 220.0", "pager 1 220.0"), got)
        assertEquals(listOf(true), disallow)
        got.clear()
        gesture(0f, 60f)
        // cancelActiveGesture hands the pager a cancel at y 0.
        root.cancelActiveGesture()
        assertEquals("pager 3 0.0", got.last())

        got.clear()
        // With panelBlocksPager set, the page keeps the whole vertical drag: the down and both
        // moves, with no cancel.
        root.panelBlocksPager = true
        gesture(0f, 60f)
        assertEquals(listOf("page 0", "page 2", "page 2"), got)
        disallow.clear()
        // For horizontal drags, the host is first told it may intercept (false); after
        // setSdkOwnsHorizontalGesture, it is told not to (true).
        root.setSdkControlsHostTabGestures(true)
        gesture(60f, 0f)
        root.setSdkOwnsHorizontalGesture(true)
        gesture(60f, 0f)
        assertEquals(listOf(false, true), disallow)
    }

    @Test
    fun versionComesFromVersionJsonBesideTheEntryElseFromTheApp() = runBlocking {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "9.9"
        val server = LiveApiServer.start()
        val entry = server.baseUrl() + "/h5/index.html#/recharge"
        assertEquals("1.0.0", VersionInfo.create(app, entry).packageVersion)
        server.stop()
        assertEquals("9.9", VersionInfo.create(app, entry).packageVersion)
    }
}
