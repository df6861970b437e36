/*
 * Hosts a WebView front end loaded from bundled asset pages and exposes native services to its
 * JavaScript: HTTP requests with retry and failover between API bases, storage of the auth token
 * and layout mode in SharedPreferences, text-to-speech, and APK update download and install. On a
 * fresh start it picks the login or index page from the stored token, runs a version check on a
 * background thread, and loads the page only when that check or the update dialog lets it
 * continue. After every page load it writes the API bases, the token, viewport metrics and TTS
 * availability into window globals. Any base that answers a native request with 2xx is saved as
 * active and tried first next time. A DownloadManager receiver matches completion broadcasts
 * against the last enqueued id and launches the installer.
 */
package com.obsatia.kaoyanprogress

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements TextToSpeech.OnInitListener so the engine created in onCreate reports its outcome to
 * onInit. Speech requests that arrive before that point are parked in pendingSpeakText.
 */
class MainActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    companion object {
        private const val PREFS_NAME = "kaoyan_app"
        private const val KEY_AUTH_TOKEN = "auth_token"
        /**
         * Holds the base that last answered with 2xx. It is honoured only while it still equals
         * one of the configured bases.
         */
        private const val KEY_ACTIVE_API_BASE = "active_api_base"
        private const val API_FETCH_CONNECT_TIMEOUT_MS = 10_000
        private const val API_FETCH_READ_TIMEOUT_MS = 20_000
        /**
         * Counts attempts per base, not extra retries. With two distinct bases and a request that
         * keeps throwing, this gives up to six connections. Each base gets two 400 ms sleeps,
         * because no sleep follows the last attempt.
         */
        private const val NATIVE_API_RETRY_TIMES = 3
        private const val NATIVE_API_RETRY_DELAY_MS = 400L
        private const val VERSION_CHECK_CONNECT_TIMEOUT_MS = 10_000
        private const val VERSION_CHECK_READ_TIMEOUT_MS = 15_000
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        /**
         * Sent both as the WebView user agent and on every native HttpURLConnection, so both paths
         * identify themselves the same way.
         */
        private const val CHROME_MOBILE_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
    }

    private lateinit var webView: WebView
    private lateinit var prefs: SharedPreferences
    private lateinit var textToSpeech: TextToSpeech
    /**
     * Replaced by prepareStartUrl before the first load. It is only read inside the onReady
     * callback passed from onCreate.
     */
    private var startUrl: String = "file:///android_asset/login.html"
    /**
     * Normalized once at construction, so both values carry no surrounding spaces or trailing
     * slashes. Either may be empty.
     */
    private val primaryApiBaseUrl = normalizeApiBase(BuildConfig.API_BASE_URL)
    private val fallbackApiBaseUrl = normalizeApiBase(BuildConfig.API_FALLBACK_BASE_URL)
    /**
     * Only the most recent enqueue is tracked. A second download overwrites the id, so completion
     * of the earlier one is ignored by the receiver.
     */
    private var activeDownloadId: Long? = null
    private var downloadReceiverRegistered = false
    /**
     * Marked volatile because onInit writes it while the JavaScript bridge reads it from its own
     * thread, both in isReady and when the page asks to speak.
     */
    @Volatile
    private var isTtsReady = false
    /**
     * Holds a single entry. A newer request made before TTS is ready overwrites an older one, so
     * only the last text is spoken once onInit succeeds.
     */
    @Volatile
    private var pendingSpeakText: String? = null

    private val apkDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // A missing extra yields -1, which is rejected. Clearing the id before installing
            // means a repeated broadcast for the same download cannot launch the installer twice.
            if (downloadId <= 0L || activeDownloadId == null || downloadId != activeDownloadId) return
            activeDownloadId = null
            installDownloadedApk(downloadId)
        }
    }

    /**
     * Order matters here: prefs and the receiver must exist before the bridges can be called, and
     * the WebView is configured before any URL loads. The page itself loads later, after the
     * update check finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.e("API_BASE_URL_CHECK", BuildConfig.API_BASE_URL)

        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Engine setup is asynchronous. Until onInit runs, isTtsReady stays false and speak calls
        // are queued.
        textToSpeech = TextToSpeech(this, this)
        registerApkDownloadReceiver()

        webView = findViewById(R.id.webView)
        // These names become the globals window.AndroidApp and window.AndroidTts in every page the
        // WebView loads.
        webView.addJavascriptInterface(AndroidAppBridge(), "AndroidApp")
        webView.addJavascriptInterface(AndroidTtsBridge(), "AndroidTts")
        webView.webViewClient = object : WebViewClient() {
            // Bundled asset pages stay inside the WebView. Any other URL, such as http or a custom
            // scheme, goes to an external app, and returning true cancels the in-WebView
            // navigation.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                if (url.startsWith("file:///android_asset/")) return false
                openExternalUrl(url)
                return true
            }

            // Window globals are reset on each navigation, so the config, viewport tweaks and TTS
            // flag are injected again after every page finishes.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectWebConfig()
                // The optional chaining makes this a no-op on pages without a viewport meta tag.
                // Where the tag exists, its content is replaced to fix the scale at 1 and disable
                // user zoom.
                view?.evaluateJavascript(
                    "document.querySelector('meta[name=viewport]')?.setAttribute('content','width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no,viewport-fit=cover')",
                    null
                )
                injectViewportMetrics(view)
                // onInit may run before any page exists, so the current readiness is pushed again
                // here. onInit also pushes it when it finishes.
                view?.evaluateJavascript(
                    "window.__ANDROID_TTS_AVAILABLE__ = ${if (isTtsReady) "true" else "false"}",
                    null
                )
            }
        }
        webView.webChromeClient = object : WebChromeClient() {}

        webView.settings.apply {
            userAgentString = CHROME_MOBILE_USER_AGENT
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = false
            // Pages loaded from file URLs may not read other file URLs or reach other origins by
            // script. These two flags are false here.
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            cacheMode = WebSettings.LOAD_DEFAULT
            builtInZoomControls = false
            displayZoomControls = false
            loadsImagesAutomatically = true
            // Compatibility mode lets the WebView load some insecure subresources into secure
            // pages, per the WebView's own rules.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // The callback disables itself and re-dispatches, so the default back
                    // behaviour runs once WebView history is exhausted.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // After recreation the WebView restores its own history and page. In that case the update
        // check and start-page choice are skipped.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            prepareStartUrl { webView.loadUrl(startUrl) }
        }

        // The orientation policy is reapplied on every creation from the saved mode, so a
        // recreated activity keeps the phone or tablet choice.
        applyNativeLayoutPolicy(readLayoutModeFromPrefs())
    }

    /**
     * Runs only for configuration changes the activity handles itself. The web page is then told
     * to re-measure, because no recreation happens.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        notifyWebLayoutChanged()
    }

    /**
     * Any stored value other than "tablet" maps to "phone", including a missing key or an empty
     * string.
     */
    private fun readLayoutModeFromPrefs(): String {
        val mode = prefs.getString("layout_mode", "") ?: ""
        return if (mode == "tablet") "tablet" else "phone"
    }

    private fun applyNativeLayoutPolicy(mode: String) {
        // phone: 强制竖屏；tablet: 允许根据屏幕自动旋转
        requestedOrientation = if (mode == "tablet") {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Can be reached before onCreate assigns webView, hence the guard. The script calls
     * KaoyanLayoutMode.apply only if the page defines it, then fires a synthetic resize event.
     */
    private fun notifyWebLayoutChanged() {
        if (!::webView.isInitialized) return
        injectViewportMetrics(webView)
        val script = "window.KaoyanLayoutMode?.apply&&window.KaoyanLayoutMode.apply();" +
            "window.dispatchEvent(new Event('resize'));"
        webView.evaluateJavascript(script, null)
    }

    /**
     * View width and height are in physical pixels, so density is passed alongside them. For
     * example, 1080 px at density 2.75 is about 393 CSS px. A null view does nothing.
     */
    private fun injectViewportMetrics(view: WebView?) {
        if (view == null) return
        val js = "document.documentElement.style.setProperty('--android-css-width','${view.width}px');" +
            "document.documentElement.style.setProperty('--android-css-height','${view.height}px');" +
            "document.documentElement.style.setProperty('--android-density','${resources.displayMetrics.density}');"
        view.evaluateJavascript(js, null)
    }

    /**
     * Falls back to full display pixels when the WebView does not exist yet. The values are
     * physical pixels, the same units injectViewportMetrics uses.
     */
    private fun buildDisplayMetricsJson(): JSONObject {
        val metrics = resources.displayMetrics
        val config = resources.configuration
        val cssWidth = if (::webView.isInitialized) webView.width else metrics.widthPixels
        val cssHeight = if (::webView.isInitialized) webView.height else metrics.heightPixels
        return JSONObject()
            .put("cssWidth", cssWidth)
            .put("cssHeight", cssHeight)
            .put("density", metrics.density)
            .put("isLandscape", config.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Only chooses the page and does not load it. A blank or missing token means login, and any
     * other value means index. Loading happens when checkAppUpdate invokes onReady.
     */
    private fun prepareStartUrl(onReady: () -> Unit) {
        val token = prefs.getString(KEY_AUTH_TOKEN, "").orEmpty()
        startUrl = if (token.isBlank()) {
            "file:///android_asset/login.html"
        } else {
            "file:///android_asset/index.html"
        }
        checkAppUpdate(onReady)
    }

    /**
     * Each call creates a new single-thread executor. shutdown() right after submit lets the task
     * finish and then ends the thread. onReady is called on the UI thread, either at the end of
     * the task or from the update dialog, but not from both.
     */
    private fun checkAppUpdate(onReady: () -> Unit) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                // Uses the raw configured primary base, not the normalized or active base, so the
                // fallback base is never tried for this check.
                val url = URL("${BuildConfig.API_BASE_URL}/api/app/version?currentCode=${BuildConfig.VERSION_CODE}")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = VERSION_CHECK_CONNECT_TIMEOUT_MS
                    readTimeout = VERSION_CHECK_READ_TIMEOUT_MS
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", CHROME_MOBILE_USER_AGENT)
                }

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                    val json = JSONObject(response)
                    // With hasUpdate false, a non-200 status or any exception, control falls
                    // through to the direct onReady call below.
                    if (json.optBoolean("hasUpdate")) {
                        val latestName = json.optString("latestName", "")
                        val changelog = json.optString("changelog", "")
                        val apkUrl = json.optString("apkUrl", "")
                        val forceUpdate = json.optBoolean("forceUpdate")
                        runOnUiThread {
                            showUpdateDialog(latestName, changelog, forceUpdate, apkUrl, onReady)
                        }
                        // the update dialog decides when to continue
                        return@execute
                    }
                }
            } catch (_: Exception) {
                // check silently; never block login/index when network is unavailable
            } finally {
                // Runs even on the early return from the update branch, so the connection is
                // always released.
                connection?.disconnect()
            }

            // Reached when there is no update, on a non-200 status, or after a swallowed
            // exception; it loads the chosen start page.
            runOnUiThread(onReady)
        }
        executor.shutdown()
    }

    /**
     * onReady fires at most once, via continueOnce. When forceUpdate is set, the dialog cannot be
     * cancelled, has no negative button, and the positive button does not call continueOnce, so no
     * path here loads the start page.
     */
    private fun showUpdateDialog(
        latestName: String,
        changelog: String,
        forceUpdate: Boolean,
        apkUrl: String,
        onReady: () -> Unit
    ) {
        // Both the cancel listener and a button can fire for one dialog. The flag stops onReady,
        // and with it loadUrl, from running twice.
        var continued = false
        fun continueOnce() {
            if (continued) return
            continued = true
            onReady()
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("发现新版本 $latestName")
            .setMessage(changelog.ifBlank { "是否下载并安装更新？" })
            .setPositiveButton("更新") { _, _ ->
                if (apkUrl.isNotBlank()) {
                    // The download is handed to DownloadManager, so with a non-forced update the
                    // page loads while the APK downloads in the background.
                    openApkDownload(apkUrl)
                }
                if (!forceUpdate) {
                    continueOnce()
                }
            }
            .setCancelable(!forceUpdate)
            .create()

        // The negative button and cancel listener are added after create(), which still takes
        // effect because the dialog has not been shown yet.
        if (!forceUpdate) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "稍后") { _, _ ->
                continueOnce()
            }
            dialog.setOnCancelListener {
                continueOnce()
            }
        }

        dialog.show()
    }

    /**
     * JSONObject.quote produces an escaped JavaScript string literal, so quotes or backslashes in
     * a URL or token cannot break the script. The token is copied into localStorage 'authToken'
     * only when non-blank, so a blank stored token leaves any existing localStorage value
     * untouched.
     */
    private fun injectWebConfig() {
        val activeBase = getActiveApiBaseUrl()
        val token = prefs.getString(KEY_AUTH_TOKEN, "").orEmpty()
        val script = buildString {
            append("window.__API_BASE_URL__=")
            append(JSONObject.quote(activeBase))
            append(";")
            append("window.__API_PRIMARY_BASE_URL__=")
            append(JSONObject.quote(primaryApiBaseUrl))
            append(";")
            append("window.__API_FALLBACK_BASE_URL__=")
            append(JSONObject.quote(fallbackApiBaseUrl))
            append(";")
            if (token.isNotBlank()) {
                append("localStorage.setItem('authToken',")
                append(JSONObject.quote(token))
                append(");")
            }
        }
        webView.evaluateJavascript(script, null)
    }

    /**
     * Trims whitespace and then every trailing slash. For example, " host/api// " becomes
     * "host/api". Null becomes "", which callers treat as unset.
     */
    private fun normalizeApiBase(baseUrl: String?): String {
        return baseUrl?.trim()?.trimEnd('/').orEmpty()
    }

    /**
     * Primary comes first, blank entries are dropped, and duplicates collapse, so identical
     * primary and fallback give a one-element list. Both blank gives an empty list.
     */
    private fun getConfiguredApiBases(): List<String> {
        return listOf(primaryApiBaseUrl, fallbackApiBaseUrl)
            .map(::normalizeApiBase)
            .filter(String::isNotBlank)
            .distinct()
    }

    private fun getStoredActiveApiBaseUrl(): String {
        return normalizeApiBase(prefs.getString(KEY_ACTIVE_API_BASE, ""))
    }

    /**
     * A stored base that is no longer configured is ignored in favour of the first configured one.
     * That is the primary base, or the fallback when the primary is blank.
     */
    private fun getActiveApiBaseUrl(): String {
        val configuredBases = getConfiguredApiBases()
        if (configuredBases.isEmpty()) return ""
        val storedBase = getStoredActiveApiBaseUrl()
        return if (storedBase.isNotBlank() && storedBase in configuredBases) {
            storedBase
        } else {
            configuredBases.first()
        }
    }

    /**
     * Values outside the configured list, and blanks, remove the key rather than storing them, so
     * getActiveApiBaseUrl reverts to the first configured base.
     */
    private fun setActiveApiBaseUrl(baseUrl: String?) {
        val normalized = normalizeApiBase(baseUrl)
        val configuredBases = getConfiguredApiBases()
        val preferred = if (normalized.isNotBlank() && normalized in configuredBases) {
            normalized
        } else {
            ""
        }
        if (preferred.isBlank()) {
            prefs.edit().remove(KEY_ACTIVE_API_BASE).apply()
        } else {
            prefs.edit().putString(KEY_ACTIVE_API_BASE, preferred).apply()
        }
    }

    /**
     * Orders bases as preferred, then active, then the remaining configured ones, each once. With
     * configured [P, F] and active F: no preference gives [F, P], and preferred P gives [P, F]. An
     * unconfigured preference is ignored.
     */
    private fun resolveApiBaseCandidates(preferredBase: String? = null): List<String> {
        val configuredBases = getConfiguredApiBases()
        if (configuredBases.isEmpty()) return emptyList()

        val normalizedPreferred = normalizeApiBase(preferredBase)
        val activeBase = getActiveApiBaseUrl()

        val ordered = mutableListOf<String>()
        if (normalizedPreferred.isNotBlank() && normalizedPreferred in configuredBases) {
            ordered.add(normalizedPreferred)
        }
        if (activeBase.isNotBlank() && activeBase in configuredBases && activeBase !in ordered) {
            ordered.add(activeBase)
        }
        configuredBases.forEach { base ->
            if (base !in ordered) {
                ordered.add(base)
            }
        }
        return ordered
    }

    /**
     * The flag prevents double registration, and onDestroy uses it to decide whether to
     * unregister. The three-argument overload with an export flag exists only from API 33.
     */
    private fun registerApkDownloadReceiver() {
        if (downloadReceiverRegistered) return
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(apkDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(apkDownloadReceiver, filter)
        }
        downloadReceiverRegistered = true
    }

    /**
     * Prefers DownloadManager. If the service is missing or building or enqueueing the request
     * throws, the URL is opened with ACTION_VIEW instead, for example in a browser. A blank URL
     * does nothing.
     */
    private fun openApkDownload(url: String) {
        val target = url.trim()
        if (target.isBlank()) return

        try {
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (manager != null) {
                val request = DownloadManager.Request(Uri.parse(target)).apply {
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    setMimeType(APK_MIME_TYPE)
                    setTitle("考研学习工具更新")
                    setDescription("正在下载新版本 APK")
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        buildDownloadFileName(target)
                    )
                }
                // Storing the id arms the receiver, which installs only when this id completes.
                activeDownloadId = manager.enqueue(request)
                Toast.makeText(this, "开始下载更新包", Toast.LENGTH_SHORT).show()
                return
            }
        } catch (_: Exception) {
            // fallback to browser opener
        }

        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "无法打开更新链接", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Takes the last path segment and forces an .apk suffix. "…/dl/app-release" gives
     * "app-release.apk", "…/Update.APK" stays as is, and a URL without a path gives
     * "kaoyan-progress.apk".
     */
    private fun buildDownloadFileName(url: String): String {
        val uri = Uri.parse(url)
        val fromUrl = uri.lastPathSegment?.substringAfterLast('/') ?: ""
        val cleaned = fromUrl.substringBefore('?')
        val fileName = if (cleaned.isNotBlank()) cleaned else "kaoyan-progress.apk"
        return if (fileName.endsWith(".apk", ignoreCase = true)) fileName else "$fileName.apk"
    }

    /**
     * A null manager or a null URI for the id exits silently. The installer intent grants read
     * access to the content URI. If starting it throws, the user is told to install from the
     * notification.
     */
    private fun installDownloadedApk(downloadId: Long) {
        try {
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
            val uri = manager.getUriForDownloadedFile(downloadId) ?: return
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(installIntent)
        } catch (_: Exception) {
            Toast.makeText(this, "下载完成，请从通知栏打开安装包", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The WebView state is written before super so its back stack is part of the saved bundle that
     * onCreate restores.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Clearing isTtsReady after shutdown makes later bridge calls queue or ignore speech instead
     * of using a dead engine.
     */
    override fun onDestroy() {
        if (downloadReceiverRegistered) {
            unregisterReceiver(apkDownloadReceiver)
            downloadReceiverRegistered = false
        }
        if (::textToSpeech.isInitialized) {
            textToSpeech.stop()
            textToSpeech.shutdown()
        }
        isTtsReady = false
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Only LANG_MISSING_DATA and LANG_NOT_SUPPORTED count as failure, so a partial match such as
     * LANG_AVAILABLE is accepted. US English is tried first, then generic English. A failed engine
     * init leaves the flag false and sends nothing to the page.
     */
    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return

        val usLocaleResult = textToSpeech.setLanguage(Locale.US)
        isTtsReady = usLocaleResult != TextToSpeech.LANG_MISSING_DATA &&
            usLocaleResult != TextToSpeech.LANG_NOT_SUPPORTED

        if (!isTtsReady) {
            val fallbackResult = textToSpeech.setLanguage(Locale.ENGLISH)
            isTtsReady = fallbackResult != TextToSpeech.LANG_MISSING_DATA &&
                fallbackResult != TextToSpeech.LANG_NOT_SUPPORTED
        }

        // post runs the script on the UI thread, which evaluateJavascript requires, whatever
        // thread delivered onInit.
        webView.post {
            webView.evaluateJavascript(
                "window.__ANDROID_TTS_AVAILABLE__ = ${if (isTtsReady) "true" else "false"}",
                null
            )
        }

        // The text is copied to a local first because the field is volatile and may change. Queued
        // text stays queued if TTS never becomes ready.
        val queuedText = pendingSpeakText
        if (isTtsReady && !queuedText.isNullOrBlank()) {
            pendingSpeakText = null
            speakWithAndroidTts(queuedText)
        }
    }

    /**
     * Blank input is ignored. A URL with no matching app produces a toast instead of a crash.
     */
    private fun openExternalUrl(url: String) {
        val target = url.trim()
        if (target.isBlank()) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Blocking network call, reached only from the bridge, so it runs on the JavaScript binder
     * thread. It returns a JSON envelope instead of throwing: ok, status, body, error, activeBase,
     * attemptedBases and lastFailedBase, plus exception on the failure paths.
     */
    private fun nativeApiFetch(
        path: String,
        method: String,
        body: String?,
        authToken: String?,
        preferredBase: String? = null
    ): JSONObject {
        // Bases have no trailing slash after normalization, so a leading slash is added to join
        // them. "api/x" becomes "/api/x".
        val cleanPath = if (path.startsWith("/")) path else "/$path"
        val normalizedMethod = method.uppercase(Locale.ROOT)
        var lastError: Exception? = null
        var lastFailedBase = ""
        val attemptedBases = JSONArray()
        val candidates = resolveApiBaseCandidates(preferredBase)
        if (candidates.isEmpty()) {
            return JSONObject()
                .put("ok", false)
                .put("status", 0)
                .put("body", "")
                .put("error", "api base url is empty")
                .put("exception", "InvalidApiBase")
                .put("attemptedBases", attemptedBases)
                .put("activeBase", "")
                .put("lastFailedBase", "")
        }

        // Any HTTP response, including 4xx and 5xx, returns immediately. Only exceptions lead to
        // another attempt or the next base.
        bases@ for (base in candidates) {
            attemptedBases.put(base)
            val fullUrl = "$base$cleanPath"
            for (attempt in 0 until NATIVE_API_RETRY_TIMES) {
                var connection: HttpURLConnection? = null
                var connected = false
                try {
                    connection = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                        requestMethod = normalizedMethod
                        // Redirects are not followed, so a 3xx comes back as a non-ok status with
                        // its code.
                        instanceFollowRedirects = false
                        connectTimeout = API_FETCH_CONNECT_TIMEOUT_MS
                        readTimeout = API_FETCH_READ_TIMEOUT_MS
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("User-Agent", CHROME_MOBILE_USER_AGENT)
                        if (!authToken.isNullOrBlank()) {
                            setRequestProperty("Authorization", "Bearer $authToken")
                        }
                    }

                    // The body is sent only for non-GET methods. Writing the output stream opens
                    // the connection, so connect() below is then a no-op.
                    if (!body.isNullOrBlank() && normalizedMethod != "GET") {
                        connection.doOutput = true
                        connection.outputStream.bufferedWriter().use { writer ->
                            writer.write(body)
                        }
                    }
                    connection.connect()
                    connected = true

                    // Reading the status sends the request if needed and waits for the reply,
                    // bounded by the read timeout.
                    val code = connection.responseCode
                    val stream = if (code in 200..299) {
                        connection.inputStream
                    } else {
                        // The error stream can be null when the server sent no body. The safe call
                        // below then yields "".
                        connection.errorStream
                    }
                    val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    val ok = code in 200..299

                    if (ok) {
                        // Saving the answering base makes it first in later candidate lists and
                        // the value injected as __API_BASE_URL__.
                        setActiveApiBaseUrl(base)
                    }

                    // A non-2xx reply leaves the stored active base unchanged and records this
                    // base as lastFailedBase.
                    return JSONObject()
                        .put("ok", ok)
                        .put("status", code)
                        .put("body", responseText)
                        .put("error", if (ok) "" else "HTTP $code")
                        .put("activeBase", if (ok) base else getActiveApiBaseUrl())
                        .put("attemptedBases", attemptedBases)
                        .put("lastFailedBase", if (ok) "" else base)
                } catch (e: Exception) {
                    lastError = e
                    // a POST or PATCH that may have reached the server is not sent again
                    if (connected && (normalizedMethod == "POST" || normalizedMethod == "PATCH")) {
                        // Leaving the outer loop skips the remaining bases and reaches the failure
                        // envelope with this base recorded.
                        lastFailedBase = base
                        break@bases
                    }
                } finally {
                    connection?.disconnect()
                }
                // Sleeps only between attempts, so three attempts add 800 ms per base.
                if (attempt < NATIVE_API_RETRY_TIMES - 1) {
                    Thread.sleep(NATIVE_API_RETRY_DELAY_MS)
                }
            }
            // Reached only after every attempt on this base threw.
            lastFailedBase = base
        }

        return JSONObject()
            .put("ok", false)
            .put("status", 0)
            .put("body", "")
            .put("error", lastError?.message ?: "native request failed")
            .put("exception", lastError?.javaClass?.simpleName ?: "UnknownException")
            .put("activeBase", getActiveApiBaseUrl())
            .put("attemptedBases", attemptedBases)
            .put("lastFailedBase", lastFailedBase)
    }

    /**
     * stop() plus QUEUE_FLUSH cancels any word still playing, so only the latest request is heard.
     * Calls before the engine is ready are dropped, not queued.
     */
    private fun speakWithAndroidTts(text: String) {
        if (!::textToSpeech.isInitialized || !isTtsReady) return
        textToSpeech.stop()
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "word_prompt_tts")
    }

    /**
     * Methods here are called from the WebView's JavaScript thread, not the UI thread. Work
     * touching views, toasts or activities is posted with runOnUiThread, while the fetch methods
     * block the calling script until they finish.
     */
    inner class AndroidAppBridge {
        /**
         * Returns the active base, the same as getActiveApiBaseUrl, not the configured primary.
         */
        @JavascriptInterface
        fun getApiBaseUrl(): String = getActiveApiBaseUrl()

        @JavascriptInterface
        fun getApiFallbackBaseUrl(): String = fallbackApiBaseUrl

        /**
         * The explicit this@MainActivity is required because this method shadows the outer name.
         * An unqualified call would recurse into itself.
         */
        @JavascriptInterface
        fun getActiveApiBaseUrl(): String = this@MainActivity.getActiveApiBaseUrl()

        /**
         * Values that are unconfigured or blank clear the stored choice instead of being saved.
         */
        @JavascriptInterface
        fun setActiveApiBaseUrl(baseUrl: String?) {
            this@MainActivity.setActiveApiBaseUrl(baseUrl)
        }

        @JavascriptInterface
        fun getApiConfig(): String {
            return JSONObject()
                .put("primaryBaseUrl", primaryApiBaseUrl)
                .put("fallbackBaseUrl", fallbackApiBaseUrl)
                .put("activeBaseUrl", getActiveApiBaseUrl())
                .toString()
        }

        @JavascriptInterface
        fun getAuthToken(): String = prefs.getString(KEY_AUTH_TOKEN, "").orEmpty()

        /**
         * A null token is stored as "". prepareStartUrl treats that the same as a missing token
         * and starts on the login page.
         */
        @JavascriptInterface
        fun setAuthToken(token: String?) {
            prefs.edit().putString(KEY_AUTH_TOKEN, token?.trim().orEmpty()).apply()
        }

        @JavascriptInterface
        fun clearAuthToken() {
            prefs.edit().remove(KEY_AUTH_TOKEN).apply()
        }

        /**
         * Blank URLs are dropped here. The work is posted to the UI thread because openApkDownload
         * shows toasts and may start an activity.
         */
        @JavascriptInterface
        fun openApkDownload(url: String?) {
            val target = url?.trim().orEmpty()
            if (target.isBlank()) return
            runOnUiThread { this@MainActivity.openApkDownload(target) }
        }

        /**
         * The method defaults to GET. A blank path returns a short envelope without the base
         * fields. Otherwise the caller waits through every base and retry, up to three attempts
         * per base, each bounded by 10 s connect and 20 s read timeouts.
         */
        @JavascriptInterface
        fun nativeApiFetch(
            path: String?,
            method: String?,
            body: String?,
            token: String?
        ): String {
            val cleanPath = path?.trim().orEmpty()
            val cleanMethod = method?.trim().orEmpty().ifBlank { "GET" }
            if (cleanPath.isBlank()) {
                return JSONObject()
                    .put("ok", false)
                    .put("status", 0)
                    .put("body", "")
                    .put("error", "empty path")
                    .toString()
            }
            return this@MainActivity.nativeApiFetch(
                cleanPath,
                cleanMethod,
                body,
                token
            ).toString()
        }

        /**
         * Same as nativeApiFetch, except preferredBase moves to the front of the candidates when
         * it is configured; an unconfigured value is ignored.
         */
        @JavascriptInterface
        fun nativeApiFetchWithBase(
            path: String?,
            method: String?,
            body: String?,
            token: String?,
            preferredBase: String?
        ): String {
            val cleanPath = path?.trim().orEmpty()
            val cleanMethod = method?.trim().orEmpty().ifBlank { "GET" }
            if (cleanPath.isBlank()) {
                return JSONObject()
                    .put("ok", false)
                    .put("status", 0)
                    .put("body", "")
                    .put("error", "empty path")
                    .toString()
            }
            return this@MainActivity.nativeApiFetch(
                cleanPath,
                cleanMethod,
                body,
                token,
                preferredBase
            ).toString()
        }

        /**
         * Non-"tablet" input becomes "phone", and orientation is applied on every call. The page
         * is notified only on a change, compared against the raw stored value. A first call with
         * "phone" when nothing is stored still counts as a change, because "" differs from
         * "phone".
         */
        @JavascriptInterface
        fun setLayoutMode(mode: String?) {
            val next = if (mode == "tablet") "tablet" else "phone"
            val previous = prefs.getString("layout_mode", "") ?: ""
            prefs.edit().putString("layout_mode", next).apply()
            runOnUiThread {
                applyNativeLayoutPolicy(next)
                if (previous != next) {
                    notifyWebLayoutChanged()
                }
            }
        }

        @JavascriptInterface
        fun getLayoutMode(): String = readLayoutModeFromPrefs()

        @JavascriptInterface
        fun getDisplayMetrics(): String = buildDisplayMetricsJson().toString()
    }

    /**
     * Speech requests are posted to the UI thread before readiness is checked, so a request either
     * plays now or becomes the pending text for onInit.
     */
    inner class AndroidTtsBridge {
        @JavascriptInterface
        fun speak(text: String?) {
            val target = text?.trim().orEmpty()
            // Blank text is ignored, and so are calls before onCreate has created the engine.
            if (target.isBlank() || !::textToSpeech.isInitialized) return
            runOnUiThread {
                if (!isTtsReady) {
                    // Replaces any earlier pending text, so only the latest request survives until
                    // onInit.
                    pendingSpeakText = target
                    return@runOnUiThread
                }
                speakWithAndroidTts(target)
            }
        }

        /**
         * Reads the volatile flag directly, so the page sees readiness as soon as onInit sets it,
         * even before the injected global updates.
         */
        @JavascriptInterface
        fun isReady(): Boolean = isTtsReady
    }
}
