package me.fenroro.qb_remote

import android.app.Notification
import android.app.NotificationManager
import kotlinx.coroutines.runBlocking
import me.fenroro.qbRemote.R
import me.fenroro.qb_remote.Host.app
import me.fenroro.qb_remote.Host.launch
import me.fenroro.qb_remote.Host.notifications
import me.fenroro.qb_remote.Host.startService
import me.fenroro.qb_remote.Host.waitFor
import me.fenroro.qb_remote.codec.parseServer
import me.fenroro.qb_remote.service.CompletedListStore
import me.fenroro.qb_remote.service.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    private fun finished() = notifications().filter { it.channelId == "notification_channel" && it.extras.getString(Notification.EXTRA_TITLE) != null }

    private fun stored(server: String) = runBlocking {
        CompletedListStore.loadCompleted(parseServer(server)!!)?.map { it.hash }
    }

    @Test
    fun startWithServerStartsForegroundWatch() {
        val web = WebUi()
        launch(web.json(), 7)
        val intent = shadowOf(app as android.app.Application).peekNextStartedService()
        assertEquals(runBlocking { parseServer(web.json()) }, intent.getParcelableExtra<Server>("server"))
        assertEquals(7, intent.getIntExtra("refreshInterval", 0))
        assertEquals(app.getString(R.string.notification_title), intent.getStringExtra("notificationTitle"))
        val service = startService()!!
        val manager = app.getSystemService(NotificationManager::class.java)
        assertEquals(app.getString(R.string.notification_name), manager!!.getNotificationChannel("notification_channel").name)
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("notification_channel", foreground.channelId)
        assertEquals(app.getString(R.string.notification_tips), foreground.extras.getString(Notification.EXTRA_TEXT))

        launch("")
        launch("{\"name\":")
        assertNull(startService())
    }

    @Test
    fun watchLogsInMergesUpdatesAndAnnouncesNewlyFinished() {
        val web = WebUi(mutableMapOf(
            0 to """{"rid":1,"full_update":true,"torrents":{"h1":{"name":"a","state":"downloading"},"h2":{"name":"b","state":"stalledUP"}}}""",
            1 to """{"rid":2,"torrents":{"h1":{"state":"uploading"},"h3":{"name":"c","state":"pausedUP"}},"torrents_removed":["h2"]}"""))
        val activity = launch(web.json())
        startService()
        activity.pause().stop()
        assertTrue(waitFor { finished().isNotEmpty() && web.polls.size >= 3 })
        assertEquals(listOf(0, 1, 2), web.polls.take(3))
        val login = web.server.takeRequest().let { web.server.takeRequest() }
        assertEquals("/api/v2/auth/login", login.path)
        val notification = finished().single()
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("a, c", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("a\nc", notification.extras.getString(Notification.EXTRA_BIG_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(waitFor { stored(web.json()) == listOf("h1", "h3") })
    }
}
