package testing

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveSDK
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.api.LiveApiServer

/** Test host: a live API stand-in the SDK is pointed at by its setting, and a host Activity. */
object LiveTestHost {
    private var server: LiveApiServer? = null

    fun start(server: LiveApiServer = LiveApiServer.start(), hostUid: String = "u1"): LiveApiServer {
        LiveSDK.close()
        // A resumed runtime keeps its first context and the hosts stored there: the last server stops answering.
        if (this.server !== server) this.server?.stop()
        this.server = server
        System.setProperty("live.sdk.entryPoints", server.baseUrl())
        RuntimeEnvironment.getApplication().getSharedPreferences("live_sdk_seeds", 0).edit().clear().commit()
        LiveSDK.initialize(RuntimeEnvironment.getApplication(), LiveConfig("app", hostUid, "key", true))
        return server
    }

    /** A resumed host Activity holding [fragment] (an embedded container). */
    fun embed(fragment: Fragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return activity
    }

    /** Runs main-looper work until [done] holds, giving background work up to [timeoutMs]. */
    fun idle(timeoutMs: Long = 5_000, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }
}
