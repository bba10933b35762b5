/*
 * Drives the app end to end under Robolectric. Host launches MainActivity with a WebUi server's
 * JSON and starts the service that the activity asked for. Then pause/stop, restart and newIntent
 * switch polling on or off or change the server. Checks read what the mock server recorded (the
 * rids polled and when) and what NotificationManager and CompletedListStore hold. Host.waitFor
 * idles the main looper while it tests a condition. Fixed sleeps give background polling time to
 * settle before counts are compared.
 */
package me.fenroro.qb_remote

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import kotlinx.coroutines.runBlocking
import me.fenroro.qbRemote.R
import me.fenroro.qb_remote.Host.app
import me.fenroro.qb_remote.Host.finished
import me.fenroro.qb_remote.Host.launch
import me.fenroro.qb_remote.Host.startService
import me.fenroro.qb_remote.Host.stored
import me.fenroro.qb_remote.Host.waitFor
import me.fenroro.qb_remote.codec.parseServer
import me.fenroro.qb_remote.event.CompletedTorrents
import me.fenroro.qb_remote.event.EventBus
import me.fenroro.qb_remote.event.RefreshState
import me.fenroro.qb_remote.service.CompletedListStore
import me.fenroro.qb_remote.service.MainData
import me.fenroro.qb_remote.service.Server
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// One class a job: surefire runs each in a JVM of its own, as services that a test leaves keep
// listening on the process-wide EventBus.

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startWithServerStartsForegroundWatch() {
        val web = WebUi()
        launch(web.json(), 7)
        // Peeking leaves the intent queued, so startService below can still take it.
        val intent = shadowOf(app).peekNextStartedService()
        assertEquals(runBlocking { parseServer(web.json()) }, intent.getParcelableExtra<Server>("server"))
        assertEquals(7, intent.getIntExtra("refreshInterval", 0))
        assertEquals(app.getString(R.string.notification_title), intent.getStringExtra("notificationTitle"))
        val service = startService()!!
        val manager = app.getSystemService(NotificationManager::class.java)
        assertEquals(app.getString(R.string.notification_name), manager!!.getNotificationChannel("notification_channel").name)
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("notification_channel", foreground.channelId)
        assertEquals(app.getString(R.string.notification_tips), foreground.extras.getString(Notification.EXTRA_TEXT))

        // Neither an empty string nor truncated JSON may queue a service, so nothing is left for
        // startService.
        launch("")
        launch("{\"name\":")
        assertNull(startService())
    }
}

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    @Test
    fun watchLogsInMergesUpdatesAndAnnouncesNewlyFinished() {
        // The rid 0 update starts h1 downloading and h2 stalledUP. The rid 1 update moves h1 to
        // uploading, adds h3 as pausedUP and removes h2.
        val web = WebUi(mutableMapOf(
            0 to """{"rid":1,"full_update":true,"torrents":{"h1":{"name":"a","state":"downloading"},"h2":{"name":"b","state":"stalledUP"}}}""",
            1 to """{"rid":2,"torrents":{"h1":{"state":"uploading"},"h3":{"name":"c","state":"pausedUP"}},"torrents_removed":["h2"]}"""))
        val activity = launch(web.json())
        startService()
        activity.pause().stop()
        // The third poll carries rid 2, which gets the default answer with nothing new.
        assertTrue(waitFor { finished().isNotEmpty() && web.polls.size >= 3 })
        // Each poll sends the rid that the previous answer carried.
        assertEquals(listOf(0, 1, 2), web.polls.take(3))
        // The first recorded request is skipped, and the second must be the login, so the login is
        // not the first request made.
        web.server.takeRequest()
        assertEquals("/api/v2/auth/login", web.server.takeRequest().path)
        val notification = finished().single()
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        // "a" comes from rid 0, because the rid 1 entry for h1 carries only a state.
        assertEquals("a, c", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("a\nc", notification.extras.getString(Notification.EXTRA_BIG_TEXT))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(waitFor { stored(web.json()) == listOf("h1", "h3") })
    }
}

@RunWith(RobolectricTestRunner::class)
class FinishedListTest {
    @Test
    fun finishedListIsKeptPerServer() {
        val web = WebUi(mutableMapOf(0 to """{"rid":1,"full_update":true,"torrents":{"h1":{"name":"a","state":"uploading"}}}"""))
        launch(web.json()).also { startService() }.pause().stop()
        assertTrue(waitFor { stored(web.json()) == listOf("h1") })
        // On the next launch the same server reports h2 as well, while h1 is already in the stored
        // list.
        web.updates[0] = """{"rid":1,"full_update":true,"torrents":{"h1":{"name":"a","state":"uploading"},"h2":{"name":"b","state":"uploading"}}}"""
        val again = launch(web.json()).also { startService() }.pause().stop()
        assertTrue(waitFor { finished().isNotEmpty() })
        // Only b is announced, because h1 was stored for this server by the first run.
        assertEquals("b", finished().single().extras.getString(Notification.EXTRA_TEXT))

        // Restarting pauses polling, and the sleep lets an in-flight poll land before the store is
        // checked.
        again.restart()
        Thread.sleep(300)
        val server = runBlocking { parseServer(web.json())!! }
        // A server that differs only in path has no stored list of its own.
        runBlocking { assertNull(CompletedListStore.loadCompleted(server.copy(path = "other"))) }
        CompletedListStore.clearAll()
        assertNull(stored(web.json()))
    }
}

@RunWith(RobolectricTestRunner::class)
class RefreshStateTest {
    @Test
    fun pauseStopsPollingAndResumeTakesTheNewInterval() {
        val web = WebUi()
        // Host.launch uses a one-second interval, so two polls come quickly after the stop.
        val activity = launch(web.json()).also { startService() }.pause().stop()
        assertTrue(waitFor { web.polls.size >= 2 })
        // The restart emits RefreshState(false). The 300 ms sleep lets a poll already under way
        // finish before the count is taken.
        activity.restart()
        Thread.sleep(300)
        val polls = web.polls.size
        Thread.sleep(1500)
        assertEquals(polls, web.polls.size)
        runBlocking { EventBus.emit(RefreshState(true, 2)) }
        assertTrue(waitFor { web.polls.size >= polls + 2 })
        // With interval 2 the gap should be near 2000 ms. The 1900 ms bound leaves room for timer
        // slack.
        assertTrue(web.pollTimes[polls + 1] - web.pollTimes[polls] >= 1900)
    }
}

@RunWith(RobolectricTestRunner::class)
class SwitchServerTest {
    @Test
    fun switchedServerIsPolledFromTheStartWithItsOwnList() {
        // Server a answers rid 5, so seeing rid 5 polled proves that a's second poll happened
        // before the switch.
        val a = WebUi(mutableMapOf(0 to """{"rid":5,"full_update":true,"torrents":{}}"""))
        val b = WebUi(mutableMapOf(0 to """{"rid":1,"full_update":true,"torrents":{"x":{"name":"x","state":"uploading"},"y":{"name":"y","state":"uploading"}}}"""))
        // Storing x beforehand for b means the switch should announce only y.
        CompletedListStore.save(runBlocking { parseServer(b.json())!! }, listOf(MainData.Torrent("x", "x", "uploading")))
        assertTrue(waitFor { stored(b.json()) == listOf("x") })
        val activity = launch(a.json()).also { startService() }.pause().stop()
        assertTrue(waitFor { a.polls.contains(5) })
        activity.newIntent(Intent().putExtra("server", b.json()))
        assertTrue(waitFor { finished().isNotEmpty() })
        // After the switch, b is polled from rid 0, not from a's rid 5.
        assertEquals(0, b.polls.first())
        assertEquals("y", finished().single().extras.getString(Notification.EXTRA_TEXT))
    }
}

@RunWith(RobolectricTestRunner::class)
class CompletedTorrentsTest {
    @Test
    fun handedInFinishedListIsAnnouncedAndStored() {
        val web = WebUi(mutableMapOf(0 to """{"rid":1,"full_update":true,"torrents":{}}"""))
        val activity = launch(web.json())
        val service = startService()!!
        activity.pause().stop()
        // An empty full update stores an empty list for the server.
        assertTrue(waitFor { stored(web.json()) == emptyList<String>() })
        // Polling is paused here, so only the emitted event can change the stored list.
        activity.restart()
        runBlocking { EventBus.emit(CompletedTorrents(listOf(MainData.Torrent("z", "z", "uploading")))) }
        assertTrue(waitFor { finished().isNotEmpty() && stored(web.json()) == listOf("z") })
        assertEquals("z", finished().single().extras.getString(Notification.EXTRA_TEXT))

        // A destroyed service no longer answers events
        service.onDestroy()
        runBlocking { EventBus.emit(CompletedTorrents(listOf(MainData.Torrent("w", "w", "uploading")))) }
        // waitFor gives up after 2 seconds and returns false, because w is never stored.
        assertFalse(waitFor(2) { stored(web.json()) == listOf("w") })
    }
}

@RunWith(RobolectricTestRunner::class)
class TrustCertificatesTest {
    @Test
    fun trustCertificatesAcceptsSelfSignedServerAndFalseRefusesIt() {
        val web = WebUi()
        // The certificate is self-signed, so the client only accepts it when the server JSON sets
        // trustCertificates.
        val certificate = HandshakeCertificates.Builder().heldCertificate(HeldCertificate.Builder().build()).build()
        web.server.useHttps(certificate.sslSocketFactory(), false)
        val activity = launch(web.json("https", trust = true)).also { startService() }.pause().stop()
        assertTrue(waitFor { web.polls.isNotEmpty() })
        // With trust off the handshake is refused, so no poll reaches the server. The first sleep
        // lets any earlier poll land before the count is taken.
        activity.newIntent(Intent().putExtra("server", web.json("https", trust = false)))
        Thread.sleep(500)
        val polls = web.polls.size
        Thread.sleep(2000)
        assertEquals(polls, web.polls.size)
        // Turning trust back on resumes polling on the same server.
        activity.newIntent(Intent().putExtra("server", web.json("https", trust = true)))
        assertTrue(waitFor { web.polls.size > polls })
    }
}
