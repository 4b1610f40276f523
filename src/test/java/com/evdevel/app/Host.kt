package com.evdevel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Plays the launcher and the window system for the tests: starts the activity that the
// manifest names for the launcher (or resolves for the given intent), then gives its WebView a
// size, which Robolectric's stub WebView never gets by itself.
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    val pm = org.robolectric.RuntimeEnvironment.getApplication().packageManager
    val start = intent ?: pm.getLaunchIntentForPackage("com.evdevel.app")!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(pm.resolveActivity(start, 0)!!.activityInfo.name) as Class<MainActivity>
    return Robolectric.buildActivity(cls, start).setup().also { sizeWeb(it.get()) }
}

fun sizeWeb(a: Activity) {
    val web = webOf(a)
    web.right = 1080
    web.bottom = 1920
    web.requestLayout()
    shadowOf(Looper.getMainLooper()).idle()
}

fun webOf(a: Activity): WebView = find(a.window.decorView) as WebView

private fun find(v: android.view.View): android.view.View? =
    if (v is WebView) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

fun loaded(a: Activity): String? = shadowOf(webOf(a)).lastLoadedUrl

// What the WebView hands its client for a request to url.
fun request(url: String, mainFrame: Boolean = true) = object : android.webkit.WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

// What the WebView hands its client when a page can't be reached.
val offline = object : android.webkit.WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}

fun bridge(a: Activity) = shadowOf(webOf(a)).getJavascriptInterface("BuludApp") as MainActivity.Bridge
