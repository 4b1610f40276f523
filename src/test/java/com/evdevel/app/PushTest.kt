/*
 * Tests BuludMessagingService by calling its hooks directly and reading back what
 * NotificationManager and the app_prefs preferences then hold. Token sync is tested through the
 * launched MainActivity with FirebaseMessaging.getInstance replaced. Because receive moves the
 * clock on after each message, no two messages are handled at the same instant.
 */
package com.evdevel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.os.bundleOf
import com.evdevel.app.push.BuludMessagingService
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

// Push: the token, notifications and token sync. Firebase's servers can't be had: where a token
// is needed, the test plays that service by handing out a FirebaseMessaging whose token is ready.
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val service = Robolectric.buildService(BuludMessagingService::class.java).create().get()
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    private fun receive(vararg fields: Pair<String, String>) {
        service.onMessageReceived(RemoteMessage(bundleOf(*fields)))
        ShadowSystemClock.advanceBy(Duration.ofMillis(5))
    }

    private fun posted() = shadowOf(manager).allNotifications
    /**
     * Returns null when the extra is missing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun newTokenIsKept() {
        service.onNewToken("t1")
        assertEquals("t1", prefs.getString("fcm_token", null))
    }

    @Test
    fun messageShowsNotificationThatOpensItsPage() {
        receive("title" to "Yeni mesaj", "body" to "Salam", "url" to "https://evdevel.com/m/1", "log_id" to "42")
        val n = posted().single()
        assertEquals("evdevel_channel", n.channelId)
        assertEquals("Yeni mesaj", n.text(Notification.EXTRA_TITLE))
        assertEquals("Salam", n.text(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_bulud, n.smallIcon.resId)
        assertEquals(app.getColor(R.color.brand), n.color)
        assertTrue(n.getLargeIcon() != null)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("https://evdevel.com/m/1", open.getStringExtra("url"))
        assertEquals("42", open.getStringExtra("log_id"))
    }

    @Test
    fun titleAndBodyComeFromDataThenNotificationThenDefaults() {
        // The gcm.n.* keys give the message a notification title and body. A data title wins over
        // the notification title, the body falls back to the notification's, and with neither the
        // title is EvdeVel and the body is empty.
        val payload = arrayOf("gcm.n.e" to "1", "gcm.n.title" to "Başlıq", "gcm.n.body" to "Mətn")
        receive(*payload, "title" to "Data başlıq")
        receive(*payload)
        receive()
        // Compared as sets, so the test does not depend on the order in which notifications are
        // listed.
        val shown = posted().map { it.text(Notification.EXTRA_TITLE) to it.text(Notification.EXTRA_TEXT) }
        assertEquals(
            setOf("Data başlıq" to "Mətn", "Başlıq" to "Mətn", "EvdeVel" to ""),
            shown.toSet()
        )
    }

    @Test
    fun sameTagReplacesAndUntaggedMessagesStack() {
        receive("title" to "1", "tag" to "chat")
        receive("title" to "2", "tag" to "chat")
        // A second message with the same tag replaces the first. Untagged messages each add a
        // notification, so one tagged and two untagged make 3.
        assertEquals(listOf("2"), posted().map { it.text(Notification.EXTRA_TITLE) })
        receive("title" to "3")
        receive("title" to "4")
        assertEquals(3, posted().size)
    }

    @Test
    fun imageGivesBigPictureElseBigText() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/i.png") { ex ->
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            receive("tag" to "a", "image" to "http://127.0.0.1:${server.address.port}/i.png")
            // Stopping the server right after the first message relies on the image being fetched
            // within onMessageReceived. The second image cannot be fetched, so that notification
            // falls back to big text.
            server.stop(0)
            receive("tag" to "b", "image" to "http://127.0.0.1:${server.address.port}/i.png")
        } finally {
            server.stop(0)
        }
        assertEquals(
            setOf("android.app.Notification\$BigPictureStyle", "android.app.Notification\$BigTextStyle"),
            posted().map { it.extras.getString(Notification.EXTRA_TEMPLATE) }.toSet()
        )
    }

    @Test
    fun existingChannelIsLeftAsItIs() {
        // A channel that already exists keeps its name, and no second channel is created.
        manager.createNotificationChannel(NotificationChannel("evdevel_channel", "Mine", NotificationManager.IMPORTANCE_LOW))
        receive("title" to "x")
        assertEquals("Mine", manager.getNotificationChannel("evdevel_channel").name)
        assertEquals(1, manager.notificationChannels.size)
    }

    @Test
    fun siteLoadSendsTokenToThePageAtMostOnceAMinute() {
        // The real instance, found through the manifest's Firebase components, with its token ready.
        Mockito.mockStatic(FirebaseMessaging::class.java).use { static ->
            static.`when`<FirebaseMessaging> { FirebaseMessaging.getInstance() }.thenAnswer {
                // A spy on the real instance, with its token call returning an already completed
                // task.
                Mockito.spy(FirebaseApp.getInstance().get(FirebaseMessaging::class.java)).also { m ->
                    Mockito.doReturn(Tasks.forResult("tok-1")).`when`(m).token
                }
            }
            val a = launch().get()
            val web = webOf(a)
            val client = shadowOf(web).webViewClient
            fun finish(url: String): String {
                client.onPageFinished(web, url)
                shadowOf(Looper.getMainLooper()).idle()
                return shadowOf(web).lastEvaluatedJavascript
            }
            // A page outside the site gets no token script, and no token is stored.
            assertTrue(!finish("https://elsewhere.example/").contains("save-token-web"))
            assertNull(prefs.getString("fcm_token", null))

            // The site's page gets a fetch with the encoded token, and the token is stored.
            val js = finish("https://evdevel.com/")
            assertTrue(js, js.startsWith("fetch('/save-token-web?token=' + encodeURIComponent('tok-1')"))
            assertEquals("tok-1", prefs.getString("fcm_token", null))

            // Thirty seconds later is still within the minute, so no second send is injected.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
            assertTrue(!finish("https://evdevel.com/a").contains("save-token-web"))
        }
    }
}
