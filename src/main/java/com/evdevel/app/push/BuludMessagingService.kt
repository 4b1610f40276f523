/*
 * Turns incoming Firebase Cloud Messaging pushes into high-priority notifications that open
 * MainActivity with a url extra. Each message first ensures the channel exists, then reads title,
 * body, link, tag and an optional image from the data payload, falling back to the notification
 * payload or defaults. New registration tokens are stored in shared preferences under fcm_token.
 */
package com.evdevel.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evdevel.app.MainActivity
import com.evdevel.app.R
import java.net.HttpURLConnection
import java.net.URL

const val CHANNEL = "evdevel_channel"

/**
 * Creates the channel only when it is absent, so later calls return without replacing the existing
 * channel or its settings.
 */
fun ensureChannel(ctx: Context) {
    val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
    if (mgr.getNotificationChannel(CHANNEL) == null) {
        val ch = NotificationChannel(CHANNEL, "EvdeVel bildirişləri", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Mesajlar, bağlantılar, rəylər, HR dəvətləri və saytdan xəbərlər"
            enableVibration(true)
        }
        mgr.createNotificationChannel(ch)
    }
}

class BuludMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Cache the token for later use by the app.
        getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putString("fcm_token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        ensureChannel(this)
        val data = message.data
        val title = data["title"] ?: message.notification?.title ?: "EvdeVel"
        val body = data["body"] ?: message.notification?.body ?: ""
        val url = data["url"] ?: "https://site.example/"
        val tag = data["tag"]

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("url", url)
            data["log_id"]?.let { putExtra("log_id", it) }
        }
        // The request code is the current time masked to its low 28 bits, which keeps it
        // non-negative. Distinct codes give each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the url extra held by an earlier notification.
        val pi = PendingIntent.getActivity(
            this, (System.currentTimeMillis() and 0x0FFFFFFF).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_bulud)
            .setColor(ContextCompat.getColor(this, R.color.brand))
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notif_large))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setContentIntent(pi)

        // Optional image; the text style stays if it fails to load.
        data["image"]?.let { imgUrl ->
            loadBitmap(imgUrl)?.let { bmp ->
                notif.setStyle(
                    NotificationCompat.BigPictureStyle().bigPicture(bmp).setSummaryText(body)
                )
            }
        }

        // A tag gives a stable id, so a later push with tag "chat" replaces the earlier "chat"
        // notification. Without a tag, a time-based id usually posts a new notification each time.
        val notifId = tag?.hashCode() ?: (System.currentTimeMillis() and 0x7FFFFFF).toInt()
        try {
            NotificationManagerCompat.from(this).notify(notifId, notif.build())
        } catch (e: SecurityException) {
            // Notification permission not granted.
        }
    }

    /**
     * Blocks the calling thread for up to 5 s to connect and 8 s to read. Any exception yields
     * null, and decodeStream also returns null for data it cannot decode; in both cases the text
     * style is kept.
     */
    private fun loadBitmap(src: String): Bitmap? = try {
        val c = URL(src).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 8000
        c.inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        null
    }
}
