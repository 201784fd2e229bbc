/*
 * Runs one viewer through ImManager from start to finish. It connects, joins r1 and receives its
 * paged history on a timed reveal. It then gets live gift and chat events and a private message,
 * recovers from a token expiry through the credential provider, switches to r2 so that r1 traffic
 * stops, and finally logs out and shuts down. Client work runs on other threads, so await polls
 * while draining the main looper, and the paused looper clock steps the reveal timers exactly.
 */
package app.chat

import android.os.Looper
import io.agora.chat.CustomMessageBody
import io.agora.chat.StandInService
import io.agora.chat.TextMessageBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Room chat as the runtime joins it: ImManager over the chat client and service stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ImManagerFlowTest {
    /**
     * idle runs the tasks that are due; idleFor also moves the looper's clock forward.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    // Client and session work on their own threads; main-looper work runs here, without moving the clock.
    private fun await(what: String, done: () -> Boolean) {
        // The limit is ten seconds of wall time; each pass drains due tasks and sleeps 5 ms, and a
        // timeout fails the test with the name of what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            looper.idle()
            Thread.sleep(5)
        }
    }

    /**
     * It returns what postRoomMessage returns, so the same message can be handed to redeliver
     * later.
     */
    private fun chat(room: String, from: String, text: String) = StandInService.postRoomMessage(room, from,
        CustomMessageBody("chat", mapOf("payload" to """{"content":"$text","nickname":"N-$from"}""")), null)

    @Test
    fun roomChatFlow() {
        val appKey = "standin#live"
        StandInService.createRoom("r1")
        StandInService.createRoom("r2")
        // The host's nickname comes from ext, while the next chat carries N-fan inside its
        // payload.
        StandInService.postRoomMessage("r1", "host", TextMessageBody("welcome"), mapOf("nickname" to "Host"))
        chat("r1", "fan", "earlier")
        // More than a page of non-chat events: history is paged with cursors until nothing older is left.
        repeat(60) { StandInService.postRoomMessage("r1", "fan", CustomMessageBody("like", emptyMap()), null) }

        val im = ImManager(RuntimeEnvironment.getApplication())
        val messages = CopyOnWriteArrayList<Map<String, Any?>>()
        val presence = CopyOnWriteArrayList<Map<String, Any?>>()
        val states = CopyOnWriteArrayList<ImManager.RoomState>()
        var credentialAsks = 0
        im.setMessageSink { messages += it }
        im.setPresenceSink { presence += it }
        im.setStateSink { states += it }
        im.setCredentialProvider {
            credentialAsks++
            im.updateToken(StandInService.issueToken(appKey, "viewer", 60_000))
        }

        // The blank user id yields no state: the first state seen already carries viewer.
        im.connect(appKey, " ", "token")
        val token = StandInService.issueToken(appKey, "viewer", 60_000)
        im.connect(appKey, "viewer", token)
        im.switchRoom("r1", 1)
        await("first revealed history message") { messages.isNotEmpty() }
        assertEquals("viewer", states.first().userId)
        // distinct keeps the account values in the order they first appeared.
        assertEquals(listOf("connecting", "connected"), states.map { it.account }.distinct().take(2))
        assertEquals("joined", im.currentState.room)
        // Reveal schedule for 2 chat messages: 0 ms, 100 ms, then history_complete at 600 ms.
        assertEquals(1, messages.size)
        // After 599 ms both history chats are out but the completion event is not; the last
        // millisecond reaches 600 ms.
        looper.idleFor(Duration.ofMillis(100))
        looper.idleFor(Duration.ofMillis(499))
        assertEquals(listOf("welcome" to "Host", "earlier" to "N-fan"), messages.map { it["content"] to it["nickname"] })
        assertTrue(messages.all { it["isHistory"] == true })
        looper.idleFor(Duration.ofMillis(1))
        // historyChatCount counts only the two chats, not the 60 like events paged past.
        assertEquals(listOf("history_complete", 2), messages.last().let { listOf(it["type"], it["historyChatCount"]) })

        StandInService.postRoomMessage("r1", "fan", CustomMessageBody("gift",
            mapOf("payload" to """{"uid":7,"gift_id":3,"giftName":"Rose","count":"2","icon":"i.png"}""")), null)
        // The viewer's own echo is not delivered, and the redelivered hello arrives only once, so
        // the live tail is gift then chat.
        StandInService.postRoomMessage("r1", "viewer", TextMessageBody("own echo"), null)
        StandInService.redeliver(chat("r1", "fan", "hello"))
        // The string msg_type 3 comes out as the number 3, and isMine is false for another sender.
        StandInService.sendPrivateMessage("fan", "viewer", TextMessageBody(" psst "), mapOf("msg_type" to "3"))
        await("private message") { presence.isNotEmpty() }
        val live = messages.drop(3)
        assertEquals(listOf("gift", "chat"), live.map { it["type"] })
        // The count string 2 becomes the number 2, while the nickname is the uid default rather
        // than giftName.
        assertEquals(listOf("Rose", 2, "i.png", "用户7", false), live[0].let { listOf(it["giftName"], it["count"], it["gift_icon"], it["nickname"], it["isHistory"]) })
        assertEquals(listOf("psst", 3, "fan", false), presence[0].let { listOf(it["content"], it["msgType"], it["fromUserId"], it["isMine"]) })

        // The expiry shows as disconnected with token_expired, then one credential request leads
        // to connecting and joining again.
        StandInService.expireToken(token)
        await("login with fresh credentials") { credentialAsks == 1 && im.currentState.let { it.account == "connected" && it.room == "joined" } }
        assertTrue(states.any { it.account == "disconnected" && it.errorKind == "token_expired" })

        // Once the generation is 2 and the room is r2, a late redelivery for r1 never reaches the
        // sink, while r2 traffic does.
        im.onGenerationChanged(2)
        im.switchRoom("r2", 3)
        await("joined r2") { im.currentState.joinedRoomId == "r2" }
        StandInService.redeliver(chat("r1", "fan", "late for r1"))
        StandInService.postRoomMessage("r2", "fan", TextMessageBody("hi r2"), null)
        await("r2 message") { messages.any { it["content"] == "hi r2" } }
        assertTrue(messages.none { it["content"] == "late for r1" })

        var result: ImManager.ReplacementShutdownResult? = null
        im.logoutSession { result = it }
        await("logout result") { result != null }
        // This is the same triple that a clean logout gives in ImRulesTest.
        assertEquals(ImManager.ReplacementShutdownResult(true, 0, false), result)
        im.shutdown()
        // A sink set between the two shutdowns is still in place after the second one.
        im.setStateSink { }
        im.shutdown()
        assertNotNull(im.stateSink)
    }
}
