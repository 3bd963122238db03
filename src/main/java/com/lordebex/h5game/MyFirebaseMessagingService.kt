/*
 * Turns incoming data messages into a notification. The title, content and url entries of the
 * payload set the notification text and decide what tapping it opens.
 */
package com.lordebex.h5game

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Only messages with a non-empty data map show anything; keys missing from the map arrive
        // as null.
        if (remoteMessage?.data!!.size > 0) {
            val data = remoteMessage.data
            showNotification(data["title"], data["content"], data["url"])
        }
    }

    private fun showNotification(title: String?, message: String?, url: String?) {

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, "h5")
        // The second setContentTitle replaces the app name set first, so the payload title is the
        // one that appears.
        builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_candy))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))

        // "none" or no url opens the app itself; any other value is opened as a link
        val resultPendingIntent = when (url) {
            "none", null ->  PendingIntent.getActivity(this, 99, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            else -> PendingIntent.getActivity(this, 99, Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // Tapping the notification fires this intent, and auto cancel then dismisses the
        // notification.
        builder.setContentIntent(resultPendingIntent)
        // A fixed id of 99, like the shared request code, means each new message replaces the
        // earlier notification and its intent instead of adding another.
        manager.notify(99, builder.build())
    }
}
