/*
 * Hosts one full-screen WebView for the site. Links to the site host and its subdomains, and
 * bundled assets, load in the WebView; other links, downloads, shares and file picks go to the
 * system. onCreate builds root FrameLayout → SwipeRefreshLayout → WebView, wires both WebView
 * clients, and delays the first load until the WebView has a nonzero size. Window insets are
 * converted to dp and sent to the page as a cookie and as CSS variables each time a page starts,
 * becomes visible or finishes. Requests from the page (file chooser, geolocation, storage) wait in
 * fields until the matching activity-result launcher answers, and are then cleared.
 */
package com.evdevel.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.evdevel.app.push.ensureChannel
import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * Used by target when no usable link arrives, by retry when nothing has failed, and as the
     * cookie URL in pushInsets.
     */
    private val home = "https://evdevel.com/"
    /**
     * Loaded after main-frame errors. The back handler compares web.url to this exact string.
     */
    private val offlineUrl = "file:///android_asset/offline.html"

    private lateinit var web: WebView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var root: FrameLayout
    /**
     * Time of the first back press at the start of history. A second press within 2000 ms finishes
     * the activity.
     */
    private var lastBack = 0L
    /**
     * Set by onReceivedError to the main-frame URL that failed. While it is non-null,
     * pull-to-refresh calls retry instead of reload, and back on the offline page finishes the
     * activity.
     */
    private var failedUrl: String? = null
    /**
     * Becomes true after the first finished load or main-frame error. The splash condition reads
     * it.
     */
    private var pageReady = false

    @Volatile private var pageAtTop = true
    /**
     * Set only after a token is obtained. syncToken skips calls within 60 000 ms of it.
     */
    private var lastSync = 0L

    /**
     * Pending callback of the page's file input. Every path that replaces or drops it answers it
     * first and then sets the field to null.
     */
    private var chooser: ValueCallback<Array<Uri>>? = null
    /**
     * Non-null while a page element is in fullscreen. onShowCustomView and the back handler check
     * it.
     */
    private var fullView: View? = null
    private var fullCb: WebChromeClient.CustomViewCallback? = null
    private var geoOrigin: String? = null
    private var geoCb: GeolocationPermissions.Callback? = null
    /**
     * System bar and cutout insets in dp: pixels divided by density, then rounded. For example, 63
     * px at density 2.625 gives 24.
     */
    private var insetTop = 0
    private var insetBottom = 0
    private var insetLeft = 0
    private var insetRight = 0

    private val pickFile = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val data = r.data
        // Several picked files come from clipData and a single file from data. Otherwise
        // FileChooserParams.parseResult decides. A cancelled result or missing data gives null,
        // which tells the page that nothing was chosen.
        val uris: Array<Uri>? =
            if (r.resultCode != RESULT_OK || data == null) null
            else {
                val clip = data.clipData
                if (clip != null && clip.itemCount > 0) {
                    Array(clip.itemCount) { clip.getItemAt(it).uri }
                } else data.data?.let { arrayOf(it) }
                    ?: WebChromeClient.FileChooserParams.parseResult(r.resultCode, data)
            }
        // A null answer still counts as the reply. The field is cleared so a later chooser is not
        // answered twice.
        chooser?.onReceiveValue(uris)
        chooser = null
    }

    /**
     * The result is ignored. onCreate launches this once on Android 13 and later when the
     * permission is missing.
     */
    private val askNotif = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private val askGeo = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        val ok = res.values.any { it }
        geoCb?.invoke(geoOrigin, ok, false)
        geoCb = null
        geoOrigin = null
    }

    // Android 9 və aşağıda yükləmə üçün WRITE_EXTERNAL_STORAGE icazəsi lazımdır.
    private var pendingSave: (() -> Unit)? = null
    /**
     * The deferred save runs only if permission is granted. pendingSave is cleared in both cases,
     * so an old block cannot run on a later grant.
     */
    private val askStorage = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingSave?.invoke()
        else toast("Faylı saxlamaq üçün icazə lazımdır")
        pendingSave = null
    }

    /**
     * A null URI or a URI with no host gives false. Only http and https count. The host must equal
     * the site host or end with a dot followed by it, so a host that only shares trailing letters
     * fails.
     */
    private fun isOurs(u: Uri?): Boolean {
        val h = u?.host ?: return false
        if (u.scheme != "https" && u.scheme != "http") return false
        return h == "evdevel.com" || h.endsWith(".evdevel.com")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash stays while no page is ready and less than 3000 ms have passed since this
        // point, so a slow network cannot hold it forever.
        val start = System.currentTimeMillis()
        // installSplashScreen has to run before super.onCreate, which is why it comes first.
        val splash = installSplashScreen()
        splash.setKeepOnScreenCondition {
            !pageReady && System.currentTimeMillis() - start < 3000
        }
        super.onCreate(savedInstanceState)
        ensureChannel(this)

        // The app draws edge to edge and does not pad for the system bars. The page gets the inset
        // sizes through pushInsets instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // On Android 10 and later this stops a contrast scrim from being drawn behind the
        // transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // The background matches root so no light flash shows before the first paint. With
        // overscroll off, pulls at the top are left to the SwipeRefreshLayout.
        web = WebView(this).apply {
            setBackgroundColor(0xFF080A14.toInt())
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = WebView.OVER_SCROLL_NEVER
        }

        refresh = SwipeRefreshLayout(this).apply {
            setColorSchemeColors(0xFF14B88F.toInt())
            setProgressBackgroundColorSchemeColor(0xFF121626.toInt())
            addView(web)
            // After a failure the WebView is showing the offline asset, so reload would only
            // reload that asset. retry loads the failed URL instead.
            setOnRefreshListener { if (failedUrl != null) retry() else web.reload() }
        }

        root = FrameLayout(this).apply {
            setBackgroundColor(0xFF080A14.toInt())
            addView(
                refresh, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        setContentView(root)

        // @JavascriptInterface methods of Bridge become callable from page scripts under this
        // name. They run off the UI thread, so their UI work is posted with runOnUiThread.
        web.addJavascriptInterface(Bridge(), "BuludApp")

        // Yuxarı sərhəd dəqiqliklə: yenilə jestini yalnız səhifə başdadıqda izləyirik
        refresh.setOnChildScrollUpCallback { _, _ ->
            if (!pageAtTop) return@setOnChildScrollUpCallback true
            // Returning true means the child can still scroll up, which blocks the refresh
            // gesture. The page's own report is checked first; only when it says top does the
            // WebView's scrollY decide.
            return@setOnChildScrollUpCallback web.scrollY > 0
        }

        // Padding yalnız klaviatura nav-barı keçəndə aşağıda tutulur — üstü və
        // kənarlar həmişə 0; sistem boşluqları sayta pushInsets ilə ötürülür.
        ViewCompat.setOnApplyWindowInsetsListener(refresh) { v, wi ->
            val bars = wi.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout()
            )
            // Keyboard height in px. It becomes bottom padding only when it is larger than the bar
            // inset. For example, an 800 px keyboard over a 48 px bar gives 800 of padding, and a
            // closed keyboard (0) gives none.
            val ime = wi.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val d = resources.displayMetrics.density
            insetTop = Math.round(bars.top / d)
            insetBottom = Math.round(bars.bottom / d)
            insetLeft = Math.round(bars.left / d)
            insetRight = Math.round(bars.right / d)
            v.setPadding(0, 0, 0, if (ime > bars.bottom) ime else 0)
            pushInsets()
            // CONSUMED keeps these insets from being dispatched on to the WebView.
            WindowInsetsCompat.CONSUMED
        }

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            // Adds a marker and appVersion to the default agent string. appVersion is lazy, so it
            // is first resolved here.
            userAgentString = "$userAgentString EvdeVelApp/$appVersion"
        }

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                val u = request.url
                // Returning false lets the WebView load site and asset URLs itself. Any other
                // scheme or host, such as tel:, mailto: or intent:, goes to openOutside, and the
                // WebView stays on the current page.
                if (isOurs(u) || u.toString().startsWith("file:///android_asset/")) return false
                openOutside(u)
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The offline asset loads without showing the spinner.
                if (!url.startsWith("file:")) refresh.isRefreshing = true
                pushInsets()
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                pushInsets()
            }

            // The flush writes cookies to storage after each load as well as in onPause.
            override fun onPageFinished(view: WebView, url: String) {
                refresh.isRefreshing = false
                pageReady = true
                pushInsets()
                syncToken(url)
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Failed subresources are ignored. Only a failed main document swaps in the
                // offline page. pageReady is set here too, so the splash can close even when the
                // first load fails.
                if (!request.isForMainFrame) return
                failedUrl = request.url.toString()
                refresh.isRefreshing = false
                pageReady = true
                view.loadUrl(offlineUrl)
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // An earlier pending chooser is answered with null before it is replaced, so no
                // callback is left waiting.
                chooser?.onReceiveValue(null)
                chooser = filePathCallback
                return try {
                    // launch throws when no activity can handle the intent. The callback is then
                    // dropped, and false tells the WebView no chooser was shown.
                    pickFile.launch(fileChooserParams.createIntent())
                    true
                } catch (e: Exception) {
                    chooser = null
                    false
                }
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // Only one fullscreen view is allowed. A second request is dismissed at once
                // through its own callback.
                if (fullView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                fullView = view
                fullCb = callback
                root.addView(
                    view, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                // The custom view covers root while the refresh layout is gone. Hidden system bars
                // reappear only briefly when the user swipes.
                refresh.visibility = View.GONE
                val ctl = WindowInsetsControllerCompat(window, window.decorView)
                ctl.hide(WindowInsetsCompat.Type.systemBars())
                ctl.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }

            override fun onHideCustomView() {
                // Also called from the back handler. fullView is cleared before the WebView is
                // notified, so a repeated call finds it null and returns.
                val v = fullView ?: return
                root.removeView(v)
                fullView = null
                refresh.visibility = View.VISIBLE
                val ctl = WindowInsetsControllerCompat(window, window.decorView)
                ctl.show(WindowInsetsCompat.Type.systemBars())
                fullCb?.onCustomViewHidden()
                fullCb = null
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback
            ) {
                val fine = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                val coarse = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                // If either permission is already granted, the page gets location at once.
                // Otherwise the origin and callback wait for askGeo.
                if (fine || coarse) {
                    callback.invoke(origin, true, false)
                } else {
                    geoOrigin = origin
                    geoCb = callback
                    askGeo.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }
        }

        web.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val u = Uri.parse(url)
            // Only http and https downloads are queued. Other schemes such as blob: or data:
            // return here with no action.
            if (u.scheme != "http" && u.scheme != "https") return@setDownloadListener
            withStorage {
                try {
                    val name = URLUtil.guessFileName(url, contentDisposition, mimetype)
                    val req = android.app.DownloadManager.Request(u).apply {
                        setMimeType(mimetype)
                        addRequestHeader("User-Agent", userAgent)
                        // The page's cookies and user agent are copied, so DownloadManager sends
                        // them with the request.
                        CookieManager.getInstance().getCookie(url)?.let {
                            addRequestHeader("Cookie", it)
                        }
                        setTitle(name)
                        setNotificationVisibility(
                            android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        )
                        // Saving to public Downloads is why withStorage asks for the write
                        // permission on Android 9 and lower.
                        setDestinationInExternalPublicDir(
                            android.os.Environment.DIRECTORY_DOWNLOADS, name
                        )
                    }
                    (getSystemService(Context.DOWNLOAD_SERVICE)
                            as android.app.DownloadManager).enqueue(req)
                    toast("Yüklənir: $name")
                } catch (e: Exception) {
                    // If building or queuing the request throws, the URL is given to an outside
                    // app instead.
                    openOutside(u)
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Checks run in this order: leave fullscreen; finish at once when the offline page is
            // showing after a failure; step back through WebView history; and only at the start of
            // history use the 2000 ms double press to exit.
            override fun handleOnBackPressed() {
                if (fullView != null) {
                    web.webChromeClient?.onHideCustomView()
                } else if (web.url == offlineUrl && failedUrl != null) {
                    finish()
                } else if (web.canGoBack()) {
                    web.goBack()
                } else if (System.currentTimeMillis() - lastBack < 2000) {
                    finish()
                } else {
                    lastBack = System.currentTimeMillis()
                    toast("Çıxmaq üçün yenidən basın")
                }
            }
        })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // target removes the link it used from the intent, so the same link is not applied twice
        // from that intent.
        val startUrl = target(intent)
        // İlk ölçü gələnə qədər yükləmə gözlənilir.
        web.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // The load waits for a layout pass with a nonzero size. The listener removes itself on
            // that pass, so loading happens once. Saved state wins over startUrl.
            override fun onGlobalLayout() {
                if (web.width == 0 || web.height == 0) return
                web.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (savedInstanceState != null) web.restoreState(savedInstanceState)
                else web.loadUrl(startUrl)
            }
        })
    }

    /**
     * Runs the block at once on Android 10 and later, or when the write permission is already
     * held. Otherwise the block waits in pendingSave for askStorage. A second request before the
     * answer replaces the first block.
     */
    private fun withStorage(block: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            block()
        } else {
            pendingSave = block
            askStorage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun retry() {
        // failedUrl is cleared before loading. A new failure sets it again from onReceivedError.
        val u = failedUrl ?: home
        failedUrl = null
        web.loadUrl(u)
    }

    private fun openOutside(u: Uri) {
        try {
            // An intent: URI is parsed into an intent that only browsable activities can take,
            // with its explicit component and selector removed. If no app takes it,
            // browser_fallback_url is opened when the intent has one.
            if (u.scheme == "intent") {
                val i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                i.addCategory(Intent.CATEGORY_BROWSABLE)
                i.component = null
                i.selector = null
                try {
                    startActivity(i)
                } catch (e: Exception) {
                    i.getStringExtra("browser_fallback_url")?.let {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                    }
                }
            } else startActivity(Intent(Intent.ACTION_VIEW, u))
        } catch (e: Exception) {
            // Reached when no app can handle the link, including the fallback URL.
            toast("Bu linki açmaq üçün uyğun tətbiq tapılmadı")
        }
    }

    /**
     * Posted to the UI thread because Bridge methods and result callbacks also call it.
     */
    private fun toast(s: String) = runOnUiThread {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    /**
     * Gives 'versionName (code)', for example '2.1 (21)'. On Android 9 and later the long version
     * code is used. If the package lookup throws, the result is '1.0'.
     */
    private val appVersion: String by lazy {
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                else @Suppress("DEPRECATION") info.versionCode.toLong()
            "${info.versionName} ($code)"
        } catch (e: Exception) {
            "1.0"
        }
    }

    private fun pushInsets() {
        // Sistem boşluqları cookie ilə də sayta ötürülür
        CookieManager.getInstance().setCookie(
            home, "bl_ins=$insetTop.$insetBottom.$insetLeft.$insetRight; Path=/; Max-Age=31536000; Secure"
        )
        // Boşluqlar səhifəyə CSS dəyişənləri kimi yazılır
        val js = "(function(){var r=document.documentElement;if(!r)return;" +
            "r.classList.add('is-app');" +
            "r.style.setProperty('--safe-top','${insetTop}px');" +
            "r.style.setProperty('--safe-bottom','${insetBottom}px');" +
            "r.style.setProperty('--safe-left','${insetLeft}px');" +
            "r.style.setProperty('--safe-right','${insetRight}px');" +
            "})();"
        // The web guard lets an insets pass that arrives before the WebView exists update only the
        // cookie.
        if (::web.isInitialized) web.evaluateJavascript(js, null)
    }

    private fun syncToken(url: String) {
        // Runs only for site pages, and at most once per 60 s after a success. A failed or blank
        // token leaves lastSync unchanged, so the next site page load tries again.
        if (!isOurs(Uri.parse(url))) return
        if (System.currentTimeMillis() - lastSync < 60_000) return
        try {
            // Firebase is started here if it is not running yet. If starting it returns null, the
            // sync is skipped.
            if (FirebaseApp.getApps(this).isEmpty() &&
                FirebaseApp.initializeApp(this) == null
            ) return
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                if (!t.isSuccessful) return@addOnCompleteListener
                val tok = t.result ?: return@addOnCompleteListener
                if (tok.isBlank()) return@addOnCompleteListener
                // The token is saved in app_prefs. It is then sent by a fetch from inside the
                // page, so the request goes to the page's origin with its cookies and does not
                // follow redirects.
                getSharedPreferences("app_prefs", MODE_PRIVATE)
                    .edit().putString("fcm_token", tok).apply()
                lastSync = System.currentTimeMillis()
                // post queues the script on the WebView's thread and runs it against whatever page
                // is loaded at that moment.
                web.post {
                    web.evaluateJavascript(
                        "fetch('/save-token-web?token=' + encodeURIComponent('" + tok + "'), " +
                            "{credentials:'include', redirect:'manual'}).catch(function(){});",
                        null
                    )
                }
            }
        } catch (e: Exception) {
            // Firebase yoxdursa — səssizcə keç
        }
    }

    // Sayt JS-dən BuludApp adı ilə çağırır
    inner class Bridge {
        /**
         * The page calls this with its scroll state. pageAtTop then controls whether
         * pull-to-refresh can start.
         */
        @JavascriptInterface fun top(v: Boolean) { pageAtTop = v }
        @JavascriptInterface fun version(): String = appVersion

        @JavascriptInterface fun retry() {
            runOnUiThread { this@MainActivity.retry() }
        }

        @JavascriptInterface fun share(title: String, text: String, url: String) {
            runOnUiThread {
                val body = listOf(text, url).filter { it.isNotBlank() }.joinToString("\n")
                val i = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, title)
                    putExtra(Intent.EXTRA_TEXT, body)
                }
                startActivity(Intent.createChooser(i, "Paylaş"))
            }
        }

        /**
         * Gets file bytes from page script as base64. Characters not allowed in file names become
         * '_', so 'a/b:c.pdf' becomes 'a_b_c.pdf'. An empty or blank name gets a fixed default
         * name.
         */
        @JavascriptInterface fun saveFile(b64: String, name: String, mime: String) {
            runOnUiThread {
                withStorage {
                    try {
                        val bytes = Base64.decode(b64, Base64.DEFAULT)
                        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                            .ifBlank { "evdevel" }
                        // Below Android 10 the bytes go straight to public Downloads, which needs
                        // the permission withStorage asked for. From Android 10 a MediaStore
                        // Downloads row is inserted and written through its stream. A null insert
                        // is turned into an exception so the failure toast shows.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            val dir = android.os.Environment.getExternalStoragePublicDirectory(
                                android.os.Environment.DIRECTORY_DOWNLOADS
                            )
                            File(dir, safe).writeBytes(bytes)
                        } else {
                            val cv = ContentValues().apply {
                                put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                                put(MediaStore.MediaColumns.RELATIVE_PATH,
                                    android.os.Environment.DIRECTORY_DOWNLOADS)
                            }
                            val u = contentResolver.insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv
                            ) ?: throw Exception()
                            contentResolver.openOutputStream(u)?.use { it.write(bytes) }
                        }
                        toast("Saxlanıldı: Downloads/$safe")
                    } catch (e: Exception) {
                        toast("Fayl saxlanılmadı")
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward list. The layout listener in onCreate restores it in
        // place of loading the start URL.
        web.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Writes the in-memory cookies to storage, so session and inset cookies survive if the
        // process is killed while the activity is in the background.
        CookieManager.getInstance().flush()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Reloads only for a url extra or a site link. Any other intent leaves the current page as
        // it is.
        if (intent.hasExtra("url") || isOurs(intent.data)) {
            web.loadUrl(target(intent))
        }
    }

    private fun target(intent: Intent?): String {
        intent ?: return home
        intent.data?.let { u ->
            if (intent.action == Intent.ACTION_VIEW && isOurs(u)) {
                // The data is cleared so this intent does not load the same link again.
                intent.data = null
                return u.toString().replaceFirst("http://", "https://")
            }
        }
        val u = intent.getStringExtra("url") ?: return home
        intent.removeExtra("url")
        val logId = intent.getStringExtra("log_id")
        val parsed = u.toUri()
        if (!isOurs(parsed)) return home
        if (logId != null && logId.all { it.isDigit() }) {
            return parsed.buildUpon()
                .appendQueryParameter("push_log_id", logId).build().toString()
        }
        return u
    }
}
