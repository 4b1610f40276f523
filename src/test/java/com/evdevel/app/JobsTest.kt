/*
 * Exercises MainActivity's jobs beyond the start by calling the hooks Android would call: the
 * WebView's client and chrome client, the BuludApp bridge, the back dispatcher, new intents and
 * activity results. JUnit builds a new instance for each test, so every test gets its own freshly
 * launched activity. The fields must stay in this order, because each one reads the ones above it.
 * Toasts are read back as the latest text shown, so each toast check has to follow the action that
 * raises it.
 */
package com.evdevel.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The app's other jobs, each through the running MainActivity and the parts Android calls.
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val controller = launch()
    private val a = controller.get()
    private val web = webOf(a)
    /**
     * The clients MainActivity registered on its WebView, captured so the tests can call them
     * directly as the WebView would.
     */
    private val client = shadowOf(web).webViewClient
    private val chrome = shadowOf(web).webChromeClient
    /**
     * The WebView must sit directly inside the SwipeRefreshLayout, or this cast fails every test
     * in the class.
     */
    private val refresh = web.parent as SwipeRefreshLayout
    /**
     * Taking the launch's permission request off the started-activity queue here means later
     * nextStartedActivity calls see only what the test itself caused.
     */
    private val notificationAsk = shadowOf(a).nextStartedActivity // the start's permission dialog

    private fun toast() = ShadowToast.getTextOfLatestToast()

    // Plays the system's permission dialog: the user refuses what the intent asks.
    private fun refuse(asked: Intent) {
        // The !! fails the test if the intent is not a permission request carrying its names.
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // The platform reports a refusal as RESULT_OK with one PERMISSION_DENIED entry per asked
        // name, so the results array is built to match the names array in length.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
    }

    @Test
    fun linksStayInsideOrOpenOutside() {
        // The host's part: one browser for https links, no other apps.
        shadowOf(a.application).checkActivities(true)
        val browser = ComponentName("com.browser", "com.browser.Main")
        shadowOf(a.packageManager).addActivityIfNotPresent(browser)
        shadowOf(a.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // Site hosts, over https or http and including the m. subdomain, and the bundled offline
        // asset stay in the WebView: the client returns false for each.
        for (inside in listOf("https://evdevel.com/a", "http://m.evdevel.com/", "file:///android_asset/offline.html"))
            assertFalse(client.shouldOverrideUrlLoading(web, request(inside)))

        // Asserts that the client claimed the link, then returns the data of the VIEW intent it
        // started, or null when it started nothing.
        fun opened(url: String): Uri? {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            return shadowOf(a).nextStartedActivity?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.data
        }
        // A host that only begins with the site's name counts as outside and reaches the browser
        // unchanged.
        assertEquals(Uri.parse("https://evdevel.com.other.example/"), opened("https://evdevel.com.other.example/"))
        // The package in this link is not installed, so the percent-encoded browser_fallback_url
        // is used instead, and it reaches the browser decoded.
        assertEquals(Uri.parse("https://fallback.example/"), opened(
            "intent://scan/#Intent;scheme=zxing;package=com.missing;" +
                "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"
        ))
        // A link that names this app's own screen may only go where a browser could.
        assertEquals(Uri.parse("https://fallback.example/"), opened(
            "intent:#Intent;component=com.evdevel.app/.MainActivity;" +
                "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"
        ))
        // No app handles tel: here, so nothing starts and the toast checked next is shown instead.
        assertNull(opened("tel:123"))
        assertEquals("Bu linki açmaq üçün uyğun tətbiq tapılmadı", toast())
    }

    @Test
    fun pullToRefreshOnlyAtTopAndReloadsOrRetries() {
        // canChildScrollUp decides whether a pull may begin. It is true when the page reports
        // through the bridge that it is not at its top, and also when the WebView itself has
        // scrolled, even after the page said top(true).
        bridge(a).top(false)
        assertTrue(refresh.canChildScrollUp())
        bridge(a).top(true)
        assertFalse(refresh.canChildScrollUp())
        web.scrollY = 10
        assertTrue(refresh.canChildScrollUp())

        // SwipeRefreshLayout offers no getter for its listener, so it is read from the private
        // field by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        // With no load error, a refresh reloads the current page once.
        listener.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // After a main-frame error, a refresh loads the failed URL again instead of reloading, so
        // the reload count stays at 1.
        client.onReceivedError(web, request("https://evdevel.com/b"), offline)
        listener.onRefresh()
        assertEquals("https://evdevel.com/b", loaded(a))
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun insetsReachThePageAndKeyboardPadsTheBottom() {
        val d = a.resources.displayMetrics.density
        fun px(dp: Int) = Math.round(dp * d)
        // Insets are built in pixels from dp, so the page should receive dp values. Top is the
        // larger of the bar's 24 and the cutout's 30, giving 30. Bottom is 48 from the bars, left
        // is 8 from the cutout and right is 0.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, px(24), 0, px(48)))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(px(8), px(30), 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()
        ViewCompat.dispatchApplyWindowInsets(refresh, insets)
        val js = shadowOf(web).lastEvaluatedJavascript
        for (part in listOf("'is-app'", "'--safe-top','30px'", "'--safe-bottom','48px'", "'--safe-left','8px'", "'--safe-right','0px'"))
            assertTrue(js, js.contains(part))
        // The same four values, in top.bottom.left.right order, are also set as a bl_ins cookie
        // for the site.
        assertTrue(CookieManager.getInstance().getCookie("https://evdevel.com/").contains("bl_ins=30.48.8.0"))
        // The keyboard's 300 is used as raw pixels of bottom padding on the layout, with no dp
        // conversion.
        assertEquals(300, refresh.paddingBottom)
    }

    @Test
    fun fileChooserHandsPickedFilesOrNothing() {
        val got = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        fun pick(result: Int, data: Intent?) {
            // Returning true claims the request, and each answer the callback receives, null
            // included, is appended to got.
            assertTrue(chrome.onShowFileChooser(web, { got += it?.toList() }, params))
            val asked = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
            shadowOf(a).receiveResult(asked.intent, result, data)
        }
        val one = Uri.parse("content://docs/1")
        val two = Uri.parse("content://docs/2")
        // Both picked files arrive in ClipData and must reach the page together, in order. A
        // cancel must still call back, with null.
        pick(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        })
        pick(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(one, two), null), got)
    }

    @Test
    fun fullscreenVideoCoversScreenAndBackRestores() {
        val video = View(a)
        var hidden = false
        // Showing a custom view puts the video into the layout's parent and hides the layout. Back
        // then removes the video, shows the layout again and calls the hide callback, without
        // finishing the activity.
        chrome.onShowCustomView(video) { hidden = true }
        assertEquals(refresh.parent, video.parent)
        assertEquals(View.GONE, refresh.visibility)
        a.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, refresh.visibility)
        assertTrue(hidden)
        assertFalse(a.isFinishing)
    }

    @Test
    fun locationIsGrantedWithPermissionElseAsked() {
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val cb = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        // The launch's notification request is answered first, so it is settled before the
        // location prompt makes its own request.
        refuse(notificationAsk)
        chrome.onGeolocationPermissionsShowPrompt("https://evdevel.com", cb)
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        // While the permission dialog is open, the page receives no answer yet.
        assertTrue(answers.isEmpty())
        refuse(asked)
        // Granting coarse location alone is enough: the second prompt answers true straight away,
        // without asking again.
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://evdevel.com", cb)
        assertEquals(listOf("https://evdevel.com" to false, "https://evdevel.com" to true), answers)
    }

    @Test
    fun downloadIsQueuedWithCookiesAndUserAgent() {
        CookieManager.getInstance().setCookie("https://evdevel.com/", "sid=abc")
        val downloads = shadowOf(a.getSystemService(DownloadManager::class.java))
        val listener = shadowOf(web).downloadListener
        // A download over ftp is ignored, so nothing is queued.
        listener.onDownloadStart("ftp://evdevel.com/cv.pdf", "UA", "", "application/pdf", 1)
        assertEquals(0, downloads.requestCount)
        // An https download is queued with its title taken from the Content-Disposition filename
        // and saved under Download. It carries two headers, the caller's user agent and then the
        // cookies for that URL.
        listener.onDownloadStart("https://evdevel.com/f/cv", "UA/1", "attachment; filename=\"cv.pdf\"", "application/pdf", 1)
        val req = shadowOf(downloads.getRequest(0))
        assertEquals("cv.pdf", req.title)
        // The cookie set on the site root also applies to this path, so it must appear among the
        // download's cookies.
        val cookies = CookieManager.getInstance().getCookie("https://evdevel.com/f/cv")
        assertTrue(cookies.contains("sid=abc"))
        assertEquals(listOf("User-Agent" to "UA/1", "Cookie" to cookies), req.requestHeaders.map { it.first to it.second })
        assertTrue(req.destination.toString().endsWith("/Download/cv.pdf"))
        assertEquals("Yüklənir: cv.pdf", toast())
    }

    @Test
    fun backGoesBackThenExitsOnSecondPress() {
        // With history, back goes back in the WebView. Without history, the first press only shows
        // a toast and the second press finishes the activity.
        shadowOf(web).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("Çıxmaq üçün yenidən basın", toast())
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun deepLinksOpenTheirPage() {
        // A link opened over http is loaded over https. The m. subdomain is also accepted by
        // newIntent. A foreign host is ignored, so the previous page stays loaded.
        val linked = launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://evdevel.com/x")))
        assertEquals("https://evdevel.com/x", loaded(linked.get()))
        linked.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.evdevel.com/y")))
        assertEquals("https://m.evdevel.com/y", loaded(linked.get()))
        linked.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/z")))
        assertEquals("https://m.evdevel.com/y", loaded(linked.get()))
    }

    @Test
    fun pushTapOpensItsPage() {
        fun tap(url: String, logId: String): String? {
            controller.newIntent(Intent(a, MainActivity::class.java).putExtra("url", url).putExtra("log_id", logId))
            return loaded(a)
        }
        // A numeric log_id is appended as push_log_id, keeping the existing query. A non-numeric
        // one such as 4x is dropped.
        assertEquals("https://evdevel.com/m?a=1&push_log_id=42", tap("https://evdevel.com/m?a=1", "42"))
        assertEquals("https://evdevel.com/n", tap("https://evdevel.com/n", "4x"))
        // The current page is moved first, so the last check shows that the site root was actually
        // loaded for a foreign URL, not just kept.
        web.loadUrl("https://evdevel.com/z")
        assertEquals("https://evdevel.com/", tap("https://other.example/", "1"))
    }

    @Test
    fun bridgeGivesVersionSharesAndSavesFiles() {
        val b = bridge(a)
        // The version string is the version name followed by the version code in parentheses.
        assertEquals("1.0 (1)", b.version())

        // Share opens a chooser around a send intent. Its text is the message, a newline and the
        // URL, and its subject is the title.
        b.share("Elan", "Bax", "https://evdevel.com/p")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Bax\nhttps://evdevel.com/p", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Elan", sent.getStringExtra(Intent.EXTRA_SUBJECT))

        // The host's part: the media provider's file for the inserted download.
        val resolver = shadowOf(a.contentResolver)
        val file = ByteArrayOutputStream()
        // Each of the first two saves inserts a row at one of these URIs, and both rows write into
        // the same buffer.
        for (id in listOf("1", "2"))
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), file)
        // The slash and colon in the name become underscores, and the toast shows the file's place
        // under Downloads.
        b.saveFile("aGk=", "a/b:c.txt", "text/plain")
        // Checked before the second save appends its own bytes to the same buffer.
        assertEquals("hi", file.toString())
        assertEquals("Saxlanıldı: Downloads/a_b_c.txt", toast())
        // A blank name falls back to evdevel, with no extension.
        b.saveFile("aGk=", " ", "text/plain")
        assertEquals("Saxlanıldı: Downloads/evdevel", toast())
        val names = resolver.insertStatements.map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }
        assertEquals(listOf("a_b_c.txt", "evdevel"), names)
        // Content that cannot be decoded makes the save fail with a toast.
        b.saveFile("***", "x.txt", "text/plain")
        assertEquals("Fayl saxlanılmadı", toast())
    }

    @Test
    fun recreatedActivityRestoresItsPage() {
        shadowOf(web).pushEntryToHistory("https://evdevel.com/deep") // the page the user went to
        controller.recreate()
        val again = controller.get()
        // The recreated activity has a new WebView, which needs sizing again before its load can
        // be read.
        sizeWeb(again)
        assertEquals("https://evdevel.com/deep", loaded(again))
    }
}
