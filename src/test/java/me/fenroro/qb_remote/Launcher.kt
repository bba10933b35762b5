package me.fenroro.qb_remote

import android.app.Notification
import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a phone would, with Robolectric as the host: MainActivity launched with
 * -Dserver and -DrefreshInterval, the service it starts, then the user leaving the app; prints each
 * notification as it appears for -Dseconds. Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val activity = Host.launch(System.getProperty("server"), System.getProperty("refreshInterval", "30").toInt())
        if (Host.startService() == null) return println("No service was started: the server JSON did not parse")
        // Stopping the activity emits RefreshState(true), which starts the polling.
        activity.pause().stop()
        val manager = Host.app.getSystemService(NotificationManager::class.java)!!
        // Keyed by id and post time, so a notification reposted under the same id prints again.
        val shown = HashSet<Pair<Int, Long>>()
        Host.waitFor(System.getProperty("seconds", "60").toInt()) {
            manager.activeNotifications.filter { shown.add(it.id to it.postTime) }.forEach {
                val extras = it.notification.extras
                println("notification ${it.id}: title=${extras.getString(Notification.EXTRA_TITLE)} text=${extras.getString(Notification.EXTRA_TEXT)}")
            }
            // Never done, so the loop runs for the full number of seconds.
            false
        }
    }
}
