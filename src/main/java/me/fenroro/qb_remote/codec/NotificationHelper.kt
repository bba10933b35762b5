/*
 * Posts a notification that opens the main activity when tapped, plus a helper that summarizes a
 * batch of finished torrents by name. The caller picks the notification id, and posting again with
 * the same id replaces the earlier notification.
 */
package me.fenroro.qb_remote.codec

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import me.fenroro.qbRemote.R
import me.fenroro.qb_remote.MainActivity
import me.fenroro.qb_remote.service.MainData.Torrent

fun notifyFinished(context: Context, torrents: List<Torrent>, text: String?, id: Int) {
    // An empty batch posts nothing. Otherwise the collapsed text joins names with commas and the
    // expanded text puts one per line. For example, names A and null give "A, " collapsed, and
    // expanded they give A followed by an empty line.
    if (torrents.isEmpty()) return
    showNotification(
        context, id, text,
        torrents.joinToString { it.name ?: "" },
        torrents.joinToString("\n") { it.name ?: "" })
}

fun showNotification(
    context: Context, id: Int,
    title: String?, text: String?, bigText: String?
) {
    // open by clicking
    val resultIntent = Intent(context, MainActivity::class.java)
    resultIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
            or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    resultIntent.action = Intent.ACTION_MAIN
    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER)
    resultIntent.putExtra("notificationId", id) //Optional parameter
    // FLAG_IMMUTABLE exists only from API 23, so older releases pass no flags.
    val resultPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PendingIntent.getActivity(
            context, 0, resultIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
    } else {
        PendingIntent.getActivity(
            context, 0, resultIntent,
            0
        )
    }
    // On Android 8 and later, this channel id must match a channel already registered with the
    // system for the notification to appear.
    val notificationCompat = NotificationCompat.Builder(
        context, "notification_channel"
    ).setContentTitle(title).setContentText(text).setStyle(
        NotificationCompat.BigTextStyle().bigText(bigText)
    ).setSmallIcon(R.mipmap.ic_small_icon).setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(resultPendingIntent).setAutoCancel(true)
        .setGroup("downloadNotification").build()
    //进行通知
    val mNotificationManager = NotificationManagerCompat.from(context)
    mNotificationManager.notify(id, notificationCompat)
}
