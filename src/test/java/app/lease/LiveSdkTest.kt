/*
 * Drives LiveSdk through LiveTestHost against LiveApiServer instances. It covers event buffering
 * until the page loads, ownership of the single container slot and back handling, the live-module
 * entry record and room chat startup, and host selection from seeds with a move to another host
 * when one stops. It also covers room chat delivery, token renewal and logout on close. Every
 * server goes into servers so that tearDown can close the SDK and then stop them.
 */
package app.lease

import app.seeds.SeedStore
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.WalletBalance
import io.agora.chat.ChatClient
import io.agora.chat.StandInService
import io.agora.chat.TextMessageBody
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.api.LiveApiServer
import testing.LiveTestHost
import version.VersionInfo

@RunWith(RobolectricTestRunner::class)
class LiveSdkTest {
    private val servers = ArrayList<LiveApiServer>()

    @After
    fun tearDown() {
        LiveSDK.close()
        servers.forEach { it.stop() }
    }

    private fun server() = LiveApiServer.start().also { servers += it }

    @Test
    fun eventsWaitForALoadedPageAndKeepTheirOrder() {
        LiveTestHost.start(server(), "events")
        val seen = ArrayList<String>()
        // Events stay buffered even after an emitter is set; flushPendingEvents delivers a and b
        // in order, and later events go straight through.
        LiveSdk.emit("a", emptyMap())
        LiveSdk.setEventEmitter { event, _ -> seen += event }
        LiveSdk.emit("b", emptyMap())
        assertEquals(emptyList<String>(), seen)
        LiveSdk.flushPendingEvents()
        LiveSdk.emit("c", emptyMap())
        assertEquals(listOf("a", "b", "c"), seen)
    }

    @Test
    fun oneContainerOwnsTheSlotAndBackGoesToIt() {
        LiveTestHost.start(server(), "slot")
        // Creating the fragment claims the slot. Another container cannot claim it and a second
        // createFragment fails, while the owner can claim it again.
        val embedded = LiveSDK.createFragment() as LiveContainerFragment
        val other = LiveContainerFragment.newInstance()
        assertTrue(LiveSdk.isContainerActive())
        assertFalse(LiveSdk.claimOwner(other))
        assertTrue(runCatching { LiveSDK.createFragment() }.isFailure)
        assertTrue(LiveSdk.claimOwner(embedded))
        assertTrue(LiveSdk.embeddedPageHandler() != null)
        // handleBack returns false until a handler that returns true is set.
        assertFalse(LiveSDK.handleBack())
        LiveSdk.setBackHandler { true }
        assertTrue(LiveSDK.handleBack())
        LiveSdk.setBackHandler(null)
        // Releasing the owner frees the slot, so the other container can then claim it.
        LiveSdk.releaseOwner(embedded)
        assertFalse(LiveSdk.isContainerActive())
        assertTrue(LiveSdk.claimOwner(other))
        LiveSdk.releaseOwner(other)
    }

    @Test
    fun liveModuleEntryRecordsAndConnectsTheRoomChat() {
        val api = server()
        LiveTestHost.start(api, "entry")
        runBlocking { LiveSdk.enterLiveModule(VersionInfo("1.0.0")) }
        // The entry leaves exactly one enter record, and its action is live_module_enter.
        assertEquals("live_module_enter", api.enterRecords().single().getString("action"))
        // The chat connects asynchronously, so the host idles until it is connected before exists
        // and started are checked.
        LiveTestHost.idle { LiveSdk.imStatus().connected }
        assertTrue(LiveSdk.imStatus().exists && LiveSdk.imStatus().started)
    }

    @Test
    fun apiCallsFollowTheSelectedHostAndMoveWhenItStops() {
        val first = server()
        val second = server()
        // Each server reports its own wallet, so the balance shows which host answered: 1 comes
        // from the first.
        first.setSeeds(listOf(first.baseUrl(), second.baseUrl()))
        first.setWallet("seeds", 1, 0)
        second.setWallet("seeds", 2, 0)
        LiveTestHost.start(first, "seeds")
        assertEquals(WalletBalance(1, 0), runBlocking { LiveSdk.walletService().fetchBalance() })
        // Both offered hosts are remembered once their background probes answer.
        LiveTestHost.idle { SeedStore(RuntimeEnvironment.getApplication()).load().size == 2 }
        first.stop()
        // The stopped host fails the call in flight; a later call selects the host that answers.
        LiveTestHost.idle(15_000) {
            // Failures are swallowed and the call is retried until the second server's balance of
            // 2 comes back within 15 seconds.
            runCatching { runBlocking { LiveSdk.walletService().fetchBalance() } }.getOrNull() == WalletBalance(2, 0)
        }
    }

    @Test
    fun roomChatReachesThePageRenewsItsTokenAndLogsOutOnClose() {
        LiveTestHost.start(server(), "chat")
        // Events arrive from chat threads, which is why the list is synchronized.
        val events = java.util.Collections.synchronizedList(ArrayList<Pair<String, Map<String, Any?>>>())
        LiveSdk.setEventEmitter { event, data -> events += event to data }
        LiveSdk.flushPendingEvents()
        LiveSdk.switchChatRoom("im-r1")
        LiveTestHost.idle { events.any { it.first == "im_state" && it.second["room"] == "joined" } }
        StandInService.postRoomMessage("im-r1", "h1", TextMessageBody("hello"), emptyMap())
        LiveTestHost.idle { events.any { it.first == "im_room_message" && it.second.containsValue("hello") } }
        // Each token renewal ends with another connected state, so the count must rise above its
        // value from before the expiry.
        val refreshes = { events.count { it.first == "im_state" && it.second["account"] == "connected" } }
        val before = refreshes()
        StandInService.expireTokensOf("chat")
        LiveTestHost.idle { refreshes() > before }
        LiveSDK.close()
        // Closing the SDK logs the chat client out, which leaves currentUser null.
        LiveTestHost.idle { ChatClient.getInstance().currentUser == null }
    }
}
