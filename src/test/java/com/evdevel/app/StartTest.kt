/*
 * Launches through the launcher intent and checks the first state. MainActivity shows the site
 * root, the status bar is transparent and the notification channel exists. Notification permission
 * is the only permission requested, and the WebView's user agent ends with the app's name and
 * version. The last line prints what was shown.
 */
package com.evdevel.app

import android.Manifest
import android.app.NotificationManager
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start, as the README's start command runs it: the launcher entry opens the site.
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheSite() {
        val a = launch().get()
        assertEquals(MainActivity::class.java, a.javaClass)
        assertEquals("https://evdevel.com/", loaded(a))
        assertEquals(Color.TRANSPARENT, a.window.statusBarColor)
        assertNotNull(a.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("evdevel_channel"))
        // The permission request is read back from the activity's last request, and it must name
        // only POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(webOf(a).settings.userAgentString.endsWith(" EvdeVelApp/1.0 (1)"))
        println("EvdeVel started: ${a.title} shows ${loaded(a)}")
    }
}
