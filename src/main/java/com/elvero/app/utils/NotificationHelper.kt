/*
 * Creates the notification channel for new orders and chats, and posts high-priority notifications
 * on it that open the app when tapped. Both methods use CHANNEL_ID.
 */
package com.elvero.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The app's one notification channel, and the notifications for new orders and chats.
 */
class NotificationHelper(private val context: Context) {

    /**
     * From API 26, a notification posted to a channel that does not exist is not shown, so this
     * has to run before showNotification. Creating a channel that already exists does nothing
     * harmful.
     */
    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Pesanan & Chat", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Pesanan baru dan pesan dari pelanggan"
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    /**
     * Tapping the notification opens the app. Nothing is shown while notifications are off.
     */
    fun showNotification(title: String, message: String) {
        val manager = NotificationManagerCompat.from(context)
        // Covers notifications turned off by the user, and on API 33 and later a denied
        // POST_NOTIFICATIONS.
        if (!manager.areNotificationsEnabled()) return
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Request code 0 with the same intent gives one shared PendingIntent for every
        // notification. FLAG_IMMUTABLE is required from API 31.
        val pendingIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        try {
            // The id is the clock truncated to an Int, so a new notification sits beside the
            // earlier ones instead of replacing them. Two posted in the same millisecond would
            // share an id.
            manager.notify(System.currentTimeMillis().toInt(), notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted
        }
    }

    companion object {
        /**
         * Renaming this makes a new, separate channel, and the old one is left as it was.
         */
        const val CHANNEL_ID = "orders_and_chats"
    }
}
