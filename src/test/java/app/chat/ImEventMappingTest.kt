/*
 * Checks under Robolectric how ImManager turns chat messages into sink maps. Custom events go
 * through buildCustomEventMap, with defaults for missing or malformed fields. Room text goes
 * through buildMessageMap. Private messages go through publishMessage to the presence sink. Two
 * helpers wrap each body in a room message from u9, so each assertion varies only the event name,
 * the payload, the params or the sender.
 */
package app.chat

import android.os.Looper
import io.agora.chat.ChatMessage
import io.agora.chat.CustomMessageBody
import io.agora.chat.ImageMessageBody
import io.agora.chat.MessageBody
import io.agora.chat.TextMessageBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** How room and private messages become the maps the sinks receive. */
@RunWith(RobolectricTestRunner::class)
class ImEventMappingTest {
    private val im = ImManager(RuntimeEnvironment.getApplication())

    /**
     * Every message has id m1, is a chat-room message in r1 and has timestamp 1; only the sender,
     * the body and the ext map vary.
     */
    private fun message(body: MessageBody, from: String? = "u9", ext: Map<String, Any>? = null) =
        ChatMessage("m1", from, "r1", ChatMessage.ChatType.ChatRoom, body, 1L, ext)

    private fun event(event: String, payload: String, params: Map<String, String> = emptyMap(), from: String? = "u9"): Map<*, *>? {
        // The JSON payload travels inside the params map under the payload key, beside any other
        // params given.
        val body = CustomMessageBody(event, params + ("payload" to payload))
        return im.buildCustomEventMap(message(body, from), body)
    }

    @Test
    fun customEventsWithTheirFallbacks() {
        // The non-numeric count x falls back to 1. The nickname is built from the uid 7, and
        // giftName from params comes out as gift_name.
        val gift = event("gift", """{"uid":7,"gift_id":3,"count":"x","icon_url":"i.png","mp4_url":"a.mp4"}""", mapOf("giftName" to "Rose"))!!
        assertEquals(listOf("gift", "用户7", "Rose", 1, "i.png", "a.mp4", "送出"),
            listOf(gift["customEvent"], gift["nickname"], gift["gift_name"], gift["count"], gift["gift_icon"], gift["animationUrl"], gift["content"]))

        // The content is trimmed, the nickname falls back to the sender u9, and room_id is taken
        // from params (r1), not from the payload's p.
        val chat = event("chat", """{"content":"  hi ","room_id":"p"}""", mapOf("room_id" to "r1"))!!
        assertEquals(listOf("hi", "u9", "r1"), listOf(chat["content"], chat["nickname"], chat["room_id"]))
        // Content that is blank after trimming drops the whole event.
        assertNull(event("chat", """{"content":"   "}"""))
        // An unparsable payload from a null sender still yields a map, with the bare default
        // nickname.
        assertEquals("用户", event("follow", "not json", from = null)!!["nickname"])

        assertEquals(listOf("来了", 12), event("enter", """{"online":12}""")!!.let { listOf(it["content"], it["online"]) })
        // A numeric uid string is trimmed and read as a Long; the next line keeps a non-numeric
        // uid as text.
        assertEquals(42L, event("mute", """{"uid":" 42 "}""")!!["uid"])
        assertEquals("abc", event("kick", """{"uid":"abc"}""")!!["uid"])
        assertEquals(listOf("节目", 9), event("program", """{"duration_sec":9}""")!!.let { listOf(it["program_name"], it["duration"]) })
        // Null and blank avatar entries are filtered out and the others keep their order.
        assertEquals(listOf(listOf("a", "b"), "购买了门票"), event("ticket", """{"buyer_avatars":["a",null," ","b"]}""")!!
            .let { listOf(it["buyer_avatars"], it["content"]) })
        // An unknown event name and a blank one both give null.
        assertNull(event("dance", "{}"))
        assertNull(event(" ", "{}"))
    }

    @Test
    fun textAndPrivateMessages() {
        // A blank ext nickname falls back to the sender id, and the text is trimmed.
        val text = im.buildMessageMap(message(TextMessageBody(" hello "), ext = mapOf("nickname" to " ")))
        assertEquals(mapOf("customEvent" to "chat", "type" to "chat", "nickname" to "u9", "content" to "hello"), text)
        // Blank text and image bodies in a room both give no map.
        assertNull(im.buildMessageMap(message(TextMessageBody("  "))))
        assertNull(im.buildMessageMap(message(ImageMessageBody("http://img", null))))

        val presence = ArrayList<Map<String, Any>>()
        im.setPresenceSink { presence += it }
        // An image with a blank remote URL uses its trimmed thumbnail, and msgType comes out as 1
        // despite the ext value x.
        im.publishMessage(message(ImageMessageBody(" ", " http://thumb "), ext = mapOf("msgType" to "x")))
        // A blank url in ext gives way to image_url, and a custom body is reported with msgType 2.
        im.publishMessage(message(CustomMessageBody("e", emptyMap()), ext = mapOf("url" to " ", "image_url" to "http://i")))
        // publishMessage delivers through the main looper, so it has to be drained before presence
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("http://thumb", 1), presence[0].let { listOf(it["content"], it["msgType"]) })
        assertEquals(listOf("http://i", 2), presence[1].let { listOf(it["content"], it["msgType"]) })
    }
}
