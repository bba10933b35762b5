package me.fenroro.qb_remote

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import me.fenroro.qb_remote.codec.parseServer
import me.fenroro.qb_remote.event.EventBus
import me.fenroro.qb_remote.service.CompletedListStore
import me.fenroro.qb_remote.service.NotificationService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part, as Android does it: MainActivity launched with a server, and NotificationService
 * created from the intent that MainActivity started.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun launch(server: String?, refreshInterval: Int = 1): ActivityController<MainActivity> =
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("server", server)
                .putExtra("refreshInterval", refreshInterval)
        ).setup()

    /** Null when MainActivity started no service; else the service, once it listens on EventBus. */
    fun startService(): NotificationService? {
        // Null when nothing was started, as when the server JSON did not parse.
        val intent = shadowOf(app).nextStartedService ?: return null
        val listeners = subscribers()
        val service = Robolectric.buildService(NotificationService::class.java, intent).create()
            .startCommand(0, 1).get()
        // Waits for three more EventBus subscribers, so events emitted right after this are not
        // missed.
        waitFor { subscribers() >= listeners + 3 }
        return service
    }

    private fun subscribers(): Int {
        // Reads the EventBus field named events by reflection; renaming that field breaks this
        // helper.
        val field = EventBus::class.java.getDeclaredField("events").apply { isAccessible = true }
        return (field.get(EventBus) as MutableSharedFlow<*>).subscriptionCount.value
    }

    /** Runs the main looper until [done] holds or the seconds pass. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Idling the main looper lets posted work, such as notifications, run between checks.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The finished-torrent notifications posted so far. */
    fun finished() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.extras.getString(Notification.EXTRA_TITLE) != null }

    /** Hashes of the finished list stored for the server JSON. */
    fun stored(server: String) = runBlocking {
        // Null when nothing has been stored for that server.
        CompletedListStore.loadCompleted(parseServer(server)!!)?.map { it.hash }
    }
}

/**
 * Plays the qBittorrent Web UI: maindata answers 403 without the login cookie; each rid gets the
 * update given for it, others an update with nothing new.
 */
class WebUi(val updates: MutableMap<Int, String> = mutableMapOf()) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    val polls = CopyOnWriteArrayList<Int>()
    val pollTimes = CopyOnWriteArrayList<Long>()

    override fun dispatch(request: RecordedRequest): MockResponse = when {
        request.path == "/api/v2/auth/login" ->
            if (request.body.readUtf8() == "username=admin&password=adminadmin")
                MockResponse().setBody("Ok.").addHeader("Set-Cookie", "SID=web; path=/")
            else MockResponse().setBody("Fails.")
        // Every other path counts as a maindata poll and needs the cookie set by login.
        request.getHeader("Cookie") != "SID=web" -> MockResponse().setResponseCode(403)
        else -> {
            // A poll without rid throws here, so the request fails instead of being recorded.
            val rid = request.requestUrl!!.queryParameter("rid")!!.toInt()
            polls.add(rid)
            pollTimes.add(System.currentTimeMillis())
            // An unknown rid is echoed back, so the client's rid stays the same.
            MockResponse().setBody(updates[rid] ?: """{"rid":$rid}""")
        }
    }

    fun json(scheme: String = "http", trust: Boolean = false, path: String = "") =
        """{"name":"web","scheme":"$scheme","host":"${server.hostName}","port":"${server.port}",""" +
                """"path":"$path","trustCertificates":$trust,"username":"admin","password":"adminadmin"}"""
}
