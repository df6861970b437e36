package com.obsatia.kaoyanprogress

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.Properties
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.ApiStub

/** Keeps every script the activity evaluates, where ShadowWebView keeps the last one only. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    private val primary = BuildConfig.API_BASE_URL
    private val fallback = BuildConfig.API_FALLBACK_BASE_URL
    private val servers = mutableListOf<HttpServer>()

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    private fun serve(base: String, vararg config: Pair<String, String>): HttpServer =
        ApiStub.start(URI(base).port, Properties().apply { config.forEach { (k, v) -> setProperty(k, v) } })
            .also { servers += it }

    private fun <T> await(read: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun launch(token: String? = null): ActivityController<MainActivity> {
        if (token != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("kaoyan_app", Context.MODE_PRIVATE)
                .edit().putString("auth_token", token).commit()
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun MainActivity.web(): WebView = findViewById(R.id.webView)
    private fun MainActivity.shadowWeb(): RecordingWebView = Shadow.extract(web())
    private fun MainActivity.app() = shadowWeb().getJavascriptInterface("AndroidApp") as MainActivity.AndroidAppBridge
    private fun MainActivity.tts() = shadowWeb().getJavascriptInterface("AndroidTts") as MainActivity.AndroidTtsBridge
    private fun MainActivity.loadedUrl(): String = await { shadowWeb().lastLoadedUrl }
    private fun fetch(activity: MainActivity, path: String, body: String = "", token: String = "") =
        JSONObject(activity.app().nativeApiFetch(path, if (body.isEmpty()) "GET" else "POST", body, token))

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun updateDialog(): AlertDialog = await { ShadowDialog.getLatestDialog() as AlertDialog? }

    @Test
    fun startLoadsLoginWithoutTokenAndIndexWithOne() {
        val activity = launch().get()
        assertEquals("file:///android_asset/login.html", activity.loadedUrl())
        assertTrue(activity.web().settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", launch(token = "t0k").get().loadedUrl())
    }

    @Test
    fun recreatedActivityRestoresWebViewState() {
        val controller = launch()
        controller.get().loadedUrl()
        controller.get().shadowWeb().pushEntryToHistory("file:///android_asset/index.html")
        controller.recreate()
        assertEquals("file:///android_asset/index.html", controller.get().web().url)
    }

    @Test
    fun noUpdateGoesOnToThePage() {
        serve(primary, "latestCode" to "${BuildConfig.VERSION_CODE}")
        assertEquals("file:///android_asset/login.html", launch().get().loadedUrl())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun updateDialogShowsChangelogAndLaterGoesOnToThePage() {
        serve(primary, "latestCode" to "8", "latestName" to "1.7", "changelog" to "修复问题")
        val activity = launch().get()
        val dialog = updateDialog()
        assertEquals("发现新版本 1.7", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("修复问题", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals("更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("稍后", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertNull(activity.shadowWeb().lastLoadedUrl)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("file:///android_asset/login.html", activity.loadedUrl())
    }

    @Test
    fun forcedUpdateHasNoLaterAndCannotBeCancelled() {
        serve(primary, "latestCode" to "8", "forceUpdate" to "true")
        val activity = launch().get()
        val dialog = updateDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.isNullOrEmpty())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.shadowWeb().lastLoadedUrl)
    }

    @Test
    fun updateEnqueuesTheApkAndItsCompletedDownloadStartsTheInstaller() {
        serve(primary, "latestCode" to "8", "apkUrl" to "$primary/files/kaoyan-1.7.apk?sig=1")
        val activity = launch().get()
        val dialog = updateDialog()
        activity.app().openApkDownload("$primary/files/earlier.apk")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("file:///android_asset/login.html", activity.loadedUrl())
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(1))
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        assertEquals("考研学习工具更新", request.title)
        assertEquals("kaoyan-1.7.apk", request.destination.lastPathSegment)

        request.status = DownloadManager.STATUS_SUCCESSFUL
        for (id in longArrayOf(0, 1)) {
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun apkDownloadBridgeNamesTheFileAndFallsBackToTheBrowser() {
        val activity = launch().get()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        activity.app().openApkDownload("  ")
        activity.app().openApkDownload("https://example.com/")
        activity.app().openApkDownload("https://example.com/get/latest")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, downloads.requestCount)
        assertEquals("kaoyan-progress.apk", shadowOf(downloads.getRequest(0)).destination.lastPathSegment)
        assertEquals("latest.apk", shadowOf(downloads.getRequest(1)).destination.lastPathSegment)

        activity.app().openApkDownload("ftp://example.com/app.apk")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, downloads.requestCount)
        assertEquals("ftp://example.com/app.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun pageFinishedSetsUpThePage() {
        val activity = launch(token = "t0k").get()
        activity.loadedUrl()
        val scripts = activity.shadowWeb().scripts.apply { clear() }
        shadowOf(activity.web()).webViewClient.onPageFinished(activity.web(), "file:///android_asset/index.html")
        val all = scripts.joinToString("\n")
        assertTrue(all.contains("window.__API_BASE_URL__=${JSONObject.quote(primary)}"))
        assertTrue(all.contains("window.__API_FALLBACK_BASE_URL__=${JSONObject.quote(fallback)}"))
        assertTrue(all.contains("localStorage.setItem('authToken',\"t0k\")"))
        assertTrue(all.contains("user-scalable=no"))
        assertTrue(all.contains("--android-density"))
        assertTrue(all.contains("window.__ANDROID_TTS_AVAILABLE__ = false"))
    }

    @Test
    fun assetLinksStayAndOtherLinksOpenOutside() {
        val activity = launch().get()
        val client = shadowOf(activity.web()).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.web(), request("file:///android_asset/index.html")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), request("https://example.com/a")))
        assertEquals("https://example.com/a", shadowOf(activity).nextStartedActivity.dataString)

        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), request("market://details?id=x")))
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = launch().get()
        shadowOf(activity.web()).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web()).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web()).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun authTokenIsStoredTrimmedAndCleared() {
        val app = launch().get().app()
        app.setAuthToken("  t0k \n")
        assertEquals("t0k", app.getAuthToken())
        assertEquals("file:///android_asset/index.html", launch().get().loadedUrl())
        app.clearAuthToken()
        assertEquals("", app.getAuthToken())
    }

    @Test
    fun activeApiBaseKeepsOnlyAConfiguredBase() {
        val app = launch().get().app()
        assertEquals(primary, app.getApiBaseUrl())
        assertEquals(fallback, app.getApiFallbackBaseUrl())
        app.setActiveApiBaseUrl(" $fallback/ ")
        assertEquals(fallback, app.getActiveApiBaseUrl())
        val config = JSONObject(app.getApiConfig())
        assertEquals(primary, config.getString("primaryBaseUrl"))
        assertEquals(fallback, config.getString("activeBaseUrl"))
        app.setActiveApiBaseUrl("https://elsewhere.example")
        assertEquals(primary, app.getActiveApiBaseUrl())
    }

    @Test
    fun nativeApiFetchAnswersWithTheServersResponse() {
        serve(primary, "user.demo" to "pw").createContext("/api/echo") { exchange ->
            val auth = exchange.requestHeaders.getFirst("Authorization").toByteArray()
            exchange.sendResponseHeaders(200, auth.size.toLong())
            exchange.responseBody.use { it.write(auth) }
        }
        val activity = launch().get()
        val ok = fetch(activity, "/api/auth/login", """{"username":"demo","password":"pw"}""")
        assertTrue(ok.getBoolean("ok"))
        assertTrue(JSONObject(ok.getString("body")).getString("token").isNotBlank())
        assertEquals(primary, ok.getString("activeBase"))

        val refused = fetch(activity, "api/auth/login", """{"username":"demo","password":"no"}""")
        assertEquals(401, refused.getInt("status"))
        assertEquals("HTTP 401", refused.getString("error"))
        assertEquals(primary, refused.getString("lastFailedBase"))

        assertEquals("Bearer t0k", fetch(activity, "/api/echo", token = "t0k").getString("body"))
        assertEquals("empty path", JSONObject(activity.app().nativeApiFetch(" ", "GET", "", "")).getString("error"))
        assertEquals("empty path", JSONObject(activity.app().nativeApiFetchWithBase("", "GET", "", "", primary)).getString("error"))
    }

    @Test
    fun nativeApiFetchFailsOverAndRemembersTheWorkingBase() {
        val activity = launch().get()
        activity.loadedUrl()
        serve(fallback, "latestCode" to "8")
        val path = "/api/app/version?currentCode=7"
        val first = fetch(activity, path)
        assertTrue(first.getBoolean("ok"))
        assertEquals("[\"$primary\",\"$fallback\"]", first.getJSONArray("attemptedBases").toString().replace("\\/", "/"))
        assertEquals(fallback, activity.app().getActiveApiBaseUrl())
        assertEquals(1, fetch(activity, path).getJSONArray("attemptedBases").length())
        val preferred = JSONObject(activity.app().nativeApiFetchWithBase(path, "GET", "", "", primary))
        assertEquals(primary, preferred.getJSONArray("attemptedBases").getString(0))
        assertEquals(fallback, preferred.getString("activeBase"))

        servers.forEach { it.stop(0) }
        val down = fetch(activity, path)
        assertFalse(down.getBoolean("ok"))
        assertEquals(2, down.getJSONArray("attemptedBases").length())
        assertEquals(primary, down.getString("lastFailedBase"))
    }

    @Test
    fun layoutModeIsKeptAppliedAndToldToThePage() {
        val activity = launch().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        activity.app().setLayoutMode("tablet")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)
        assertEquals("tablet", activity.app().getLayoutMode())
        assertTrue(activity.shadowWeb().lastEvaluatedJavascript.contains("KaoyanLayoutMode"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, launch().get().requestedOrientation)
        activity.app().setLayoutMode("desktop")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("phone", activity.app().getLayoutMode())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        val metrics = JSONObject(activity.app().getDisplayMetrics())
        assertEquals(activity.resources.displayMetrics.density.toDouble(), metrics.getDouble("density"), 0.001)
        assertFalse(metrics.getBoolean("isLandscape"))
        activity.shadowWeb().scripts.clear()
        activity.onConfigurationChanged(Configuration(activity.resources.configuration))
        assertTrue(activity.shadowWeb().scripts.any { it.contains("new Event('resize')") })
    }

    @Test
    fun speechUsesTheUsVoiceOnceReady() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val activity = launch().get()
        activity.onInit(TextToSpeech.SUCCESS)
        assertTrue(activity.tts().isReady())
        activity.tts().speak("  abandon ")
        activity.tts().speak("   ")
        shadowOf(Looper.getMainLooper()).idle()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf("abandon"), engine.spokenTextList)
        assertEquals(Locale.US, engine.currentLanguage)
    }

    @Test
    fun speechGivenBeforeTheEngineIsReadyIsSpokenOnInit() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        val activity = launch().get()
        activity.tts().speak("abandon")
        shadowOf(Looper.getMainLooper()).idle()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(engine.lastSpokenText)
        activity.onInit(TextToSpeech.SUCCESS)
        assertEquals("abandon", engine.lastSpokenText)
        assertEquals("en", engine.currentLanguage.language)
    }

    @Test
    fun speechWithoutAnEnglishVoiceStaysOff() {
        val activity = launch().get()
        activity.onInit(TextToSpeech.SUCCESS)
        activity.tts().speak("abandon")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.tts().isReady())
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun pagesCallOnlyWhatTheBridgesOffer() {
        val activity = launch().get()
        for ((name, page) in listOf("AndroidApp" to "login.html", "AndroidApp" to "index.html", "AndroidTts" to "index.html")) {
            val bridge = activity.shadowWeb().getJavascriptInterface(name)
            val offered = bridge.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.map { it.name }
            val called = Regex("$name\\.(\\w+)\\(").findAll(File("src/main/assets/$page").readText()).map { it.groupValues[1] }.toList()
            assertTrue(page, called.isNotEmpty() && offered.containsAll(called))
        }
        assertTrue(File("src/main/assets/login.html").readText().contains("location.href = 'index.html'"))
    }
}
