/*
 * Sends page actions through the NativeBridge JavaScript interface that LiveBridge installs on a
 * LiveWebView, with every LiveSdk handler registered. It then checks which handlers ran and which
 * actions answered through a native_callback event. RecordingWebView keeps each script the bridge
 * runs, and LiveTestHost.events parses the onNativeEvent payloads out of those scripts. tearDown
 * clears every handler so none carries into another test, and it stops the server started when the
 * class was created.
 */
package com.zb.live.web

import app.lease.LiveSdk
import kotlin.concurrent.thread
import model.LiveRoom
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import room.LiveMode
import testing.LiveTestHost
import testing.LiveTestHost.events
import testing.LiveTestHost.idle
import testing.LiveTestHost.post
import testing.LiveTestHost.scripts
import testing.RecordingWebView

/** Page actions through the installed NativeBridge interface to what the runtime has registered. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LiveBridgeTest {
    /**
     * Property initializers run for each test instance, so every test gets its own view, bridge
     * and server.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val web = LiveWebView(app, null)
    /**
     * The bridge must be attached to the view so that the NativeBridge interface exists for post
     * to call.
     */
    private val bridge = LiveBridge(web).also { web.attachBridge(it) }
    /**
     * start initializes the SDK with host user u1; the session injector's "session u1" below
     * depends on that.
     */
    private val server = LiveTestHost.start()

    @After
    fun tearDown() = LiveSdk.run {
        server.stop()
        setCloseHandler(null); setBackHandler(null); setUiTaskRunner(null); setThemeHandler(null)
        setSystemBarsHandler(null); setLayoutRefreshHandler(null); imagePicker().setPickHandler(null)
        setHostRouteOpener(null); setSecondaryPrepareHandler(null); setSecondaryRenderedHandler(null)
        setScreenCaptureHandler(null); setPanelOpenListener(null); setHorizontalGestureListener(null)
        setTabSwipeListener(null); setFeedTabVisibleListener(null); setRecommendRetryListener(null)
        setRoomEntryBeginHandler(null); setRoomEntryActionHandler(null); setOpenFeedHandler(null)
        setModeProvider(null); setRoomSelectHandler(null); setCoverVisibilityHandler(null); setSessionInjector(null)
    }

    @Test
    fun pageActionsReachTheirHandlersAndAnswer() {
        // The view itself enables JavaScript and DOM storage.
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        val seen = ArrayList<String>()
        // This room is later compared with what the select handler receives, so the live_enterRoom
        // payload must rebuild an equal room.
        val room = LiveRoom("r2", "Two", "c.png", "Host", "a.png", "h2", true, "free")
        LiveSdk.run {
            setCloseHandler { seen += "close" }
            setBackHandler { true }
            // Runs each task at once on the calling thread.
            setUiTaskRunner { it() }
            setThemeHandler { seen += "theme $it" }
            setSystemBarsHandler { seen += "bars $it" }
            setLayoutRefreshHandler { seen += "layout" }
            // Answers with a path and no error, which comes back as the app_pickImage callback.
            imagePicker().setPickHandler { it("/cache/a.jpg", null) }
            setHostRouteOpener { it == "recharge" }
            setSecondaryPrepareHandler { page, ready -> ready(page == "profile") }
            setSecondaryRenderedHandler { page, roomVisible -> seen += "rendered $page $roomVisible" }
            setScreenCaptureHandler { page, inRoom -> seen += "capture $page $inRoom" }
            setPanelOpenListener { seen += "panel $it" }
            setHorizontalGestureListener { seen += "horizontal $it" }
            setTabSwipeListener { seen += "swipe $it" }
            setFeedTabVisibleListener { seen += "feedTab $it" }
            setRecommendRetryListener { seen += "retry" }
            setRoomEntryBeginHandler { id, fromRoom -> seen += "begin $id $fromRoom" }
            // Entry actions answer ready only for submit of e1.
            setRoomEntryActionHandler { action, id, ready -> ready(action == "submit" && id == "e1") }
            setOpenFeedHandler { seen += "feed" }
            setModeProvider { LiveMode.ROOM }
            setRoomSelectHandler { selected, index -> seen += "select ${selected == room} $index" }
            setCoverVisibilityHandler { seen += "cover $it" }
            setSessionInjector { seen += "session ${it.getString("userId")}" }
        }
        // Each action is posted with its own name as the callback id, so the callbacks below can
        // be keyed by action.
        listOf(
            "app_close" to "{}", "app_back" to "{}", "app_setTheme" to """{"theme":"dark"}""",
            "app_setSystemBarsHidden" to """{"hidden":true}""", "app_refreshLayout" to "{}", "app_pickImage" to "{}",
            "app_openHostRoute" to """{"route":"recharge"}""", "app_prepareSecondary" to """{"page":"profile"}""",
            "app_secondaryRendered" to """{"page":"profile","roomVisible":false}""",
            "app_screenCapturePage" to """{"page":"room","inRoom":true}""", "live_setPanelOpen" to """{"open":true}""",
            "live_setHorizontalGesture" to """{"owns":true}""", "live_tabSwipe" to """{"direction":"next"}""",
            "live_setFeedTabVisible" to """{"visible":false}""", "live_recommendRetry" to "{}",
            "live_roomEntryBegin" to """{"entryId":"e1","fromRoom":true}""",
            "live_roomEntry" to """{"action":"submit","entryId":"e1"}""", "live_openFeed" to "{}", "live_getMode" to "{}",
            "live_enterRoom" to JSONObject().put("room", JSONObject(room.toPayload())).put("index", 4).toString(),
            "live_setCoverVisible" to """{"visible":true}""", "no_such_action" to "{}",
            "auth_refreshSession" to "{}",
        ).forEach { (action, params) -> post(web, action, JSONObject(params), action) }
        // Seven actions answer through native_callback: app_back, app_pickImage,
        // app_openHostRoute, app_prepareSecondary, live_roomEntry, live_getMode and
        // auth_refreshSession. The others, including the unknown no_such_action, send nothing
        // back.
        idle { events(web, "native_callback").size == 7 }

        // Handlers run in posting order. Actions whose handlers only answer add nothing here. The
        // theme string "dark" reaches the handler as a value that prints as DARK.
        assertEquals(listOf("close", "theme DARK", "bars true", "layout", "rendered profile false", "capture room true",
            "panel true", "horizontal true", "swipe next", "feedTab false", "retry", "begin e1 true", "feed",
            "select true 4", "cover true", "session u1"), seen)
        // Each expected string is the callback data serialized again by org.json after callbackId
        // is removed, which is why the path's slashes appear escaped.
        assertEquals(mapOf("app_back" to """{"handled":true}""", "app_pickImage" to """{"path":"\/cache\/a.jpg","error":null}""",
            "app_openHostRoute" to """{"opened":true}""", "app_prepareSecondary" to """{"ready":true}""",
            "live_roomEntry" to """{"ok":true}""", "live_getMode" to """{"mode":"ROOM"}""",
            "auth_refreshSession" to """{"ok":true}"""),
            events(web, "native_callback").associate { it.remove("callbackId") as String to it.toString() })
    }

    @Test
    fun eventsFromAnyThreadRunOnTheMainThread() {
        // emitEvent is called off the main thread with text holding a script end tag and U+2028.
        thread { bridge.emitEvent("bg", mapOf("text" to "</script>\u2028")) }.join()
        // Nothing has run yet: the script is only queued for the main thread.
        assertEquals(0, scripts(web).size)
        idle()
        // After the looper runs, the event arrives with its text unchanged.
        assertEquals("</script>\u2028", events(web, "bg").single().getString("text"))
    }
}
