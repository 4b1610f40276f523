/*
 * Drives one activity through the offline cycle. A failed sub-frame load is ignored. A failed
 * main-frame load shows the bundled offline page. Retry through the bridge loads the failed URL
 * again. Back pressed from the offline page finishes the activity instead of going back.
 */
package com.evdevel.app

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The offline page, retry from it, and back there.
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @Test
    fun loadErrorShowsOfflinePageAndRetryLoadsAgain() {
        val a = launch().get()
        val web = webOf(a)
        val client = shadowOf(web).webViewClient
        client.onReceivedError(web, request("https://ads.example/frame", mainFrame = false), offline)
        assertEquals("https://evdevel.com/", loaded(a))

        client.onReceivedError(web, request("https://evdevel.com/jobs"), offline)
        assertEquals("file:///android_asset/offline.html", loaded(a))
        val page = a.assets.open("offline.html").bufferedReader().readText()
        assertTrue(page.contains("BuludApp.retry()"))

        bridge(a).retry()
        // The main looper is idled so that any work retry posted to it has run before the loaded
        // URL is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://evdevel.com/jobs", loaded(a))

        client.onReceivedError(web, request("https://evdevel.com/jobs"), offline)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
