/*
 * Reads a server JSON and a refresh interval from the launching intent and, when the JSON parses,
 * starts NotificationService in the foreground with the server, the interval and three
 * notification strings. After that it only talks to the service through EventBus: onStart emits
 * RefreshState(false), onStop emits RefreshState(true, interval), and onNewIntent emits
 * ServerHolder. Each suspend call is wrapped in runBlocking, so the main thread waits for it to
 * finish.
 */
package me.fenroro.qb_remote

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import kotlinx.coroutines.runBlocking
import me.fenroro.qbRemote.R
import me.fenroro.qb_remote.codec.parseServer
import me.fenroro.qb_remote.event.EventBus
import me.fenroro.qb_remote.event.RefreshState
import me.fenroro.qb_remote.event.ServerHolder
import me.fenroro.qb_remote.service.NotificationService

class MainActivity : Activity() {

    /**
     * Kept after onCreate so that each onStop resumes polling with the interval the app was
     * launched with.
     */
    private var refreshInterval = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshInterval = intent.getIntExtra("refreshInterval", 30)
        // A null parse, as for an empty string or truncated JSON in the tests, starts no service
        // at all.
        runBlocking { parseServer(intent.getStringExtra("server")) }?.let { server ->
            val serviceIntent = Intent(this, NotificationService::class.java)
                .putExtra("server", server)
                .putExtra("refreshInterval", refreshInterval)
                .putExtra("notificationTitle", getString(R.string.notification_title))
                .putExtra("notificationName", getString(R.string.notification_name))
                .putExtra("notificationTips", getString(R.string.notification_tips))
            ContextCompat.startForegroundService(this, serviceIntent)
        }
    }

    override fun onStart() {
        super.onStart()
        // In front: the app shows the torrents itself, so polling pauses
        runBlocking { EventBus.emit(RefreshState(false)) }
    }

    override fun onStop() {
        runBlocking { EventBus.emit(RefreshState(true, refreshInterval)) }
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An unparsable server emits nothing, so the current server stays in use.
        runBlocking { parseServer(intent.getStringExtra("server"))?.let { EventBus.emit(ServerHolder(it)) } }
    }
}
