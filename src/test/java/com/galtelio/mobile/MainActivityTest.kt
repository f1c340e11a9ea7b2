/*
 * Robolectric tests that launch MainActivity from different intents and check which URL its
 * WebView loads, along with its WebView settings, notification channel, JavaScript bridge,
 * download handling, network callbacks and permission request. The helpers build on each other:
 * view makes an ACTION_VIEW intent, start creates and sets up the activity, launch also drains the
 * main looper, loaded returns the last URL loaded, and web reads the shadow of the bridge's
 * WebView. Each test runs after installWebView has given the shadow a WebView package.
 */
package com.galtelio.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.util.Pair
import android.webkit.CookieManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = MainActivity.BASE_URL

    /**
     * Runs before every test, so each activity setup finds a WebView package reported by the
     * shadow.
     */
    @Before
    fun installWebView() = ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "120.0.0"
    })

    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Draining the main looper runs work posted during setup, so lastLoadedUrl and other shadow
     * state show its effects.
     */
    private fun launch(intent: Intent) = start(intent).get().also { ShadowLooper.idleMainLooper() }

    /**
     * Reaches the WebView through activity.bridge, so these tests need MainActivity to expose its
     * bridge.
     */
    private fun web(activity: MainActivity) = shadowOf(activity.bridge.webView)

    /**
     * With no uri the intent's data is null, and only extras can choose the target.
     */
    private fun view(uri: String? = null) = Intent(Intent.ACTION_VIEW, uri?.let(Uri::parse))

    private fun loaded(intent: Intent) = web(launch(intent)).lastLoadedUrl

    @Test
    fun startLoadsSiteWithSecureWebViewChannelAndBridge() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        println("MainActivity loaded ${web(activity).lastLoadedUrl}")
        assertEquals(site, web(activity).lastLoadedUrl)
        val settings = activity.bridge.webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertFalse(settings.allowFileAccess || settings.supportZoom())
        val channel = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(MainActivity.CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertArrayEquals(longArrayOf(180, 80, 180), channel.vibrationPattern)
        assertTrue(web(activity).getJavascriptInterface("GaltelioNativeBridge") is GaltelioNativeBridge)
    }

    @Test
    fun pushExtraIsSanitizedAndTakesPriorityOverDataUri() {
        fun push(name: String, value: String, data: String? = null) = loaded(view(data).putExtra(name, value))
        assertEquals("https://orakle.example/fal/7", push("target_url", " https://orakle.example/fal/7 ", "galtelio://x"))
        assertEquals("$site/fal", push("url", "./fal"))
        assertEquals("$site/kahve?id=3", push("target_url", "/kahve?id=3"))
        assertEquals("$site/bildirimler", push("target_url", "https://evil.example/"))
        assertEquals("$site/fal/2", push("target_url", "  ", "$site/fal/2"))
    }

    @Test
    fun deepLinkIsMappedOntoTheSite() {
        assertEquals("$site/fal/kahve", loaded(view("galtelio://fal/kahve")))
        assertEquals("https://orakle.example/a?b=1", loaded(view("https://orakle.example/a?b=1")))
        assertEquals(site, loaded(view("http://evil.example/a")))
        val pm = RuntimeEnvironment.getApplication().packageManager
        for (link in listOf("galtelio://fal/kahve", "$site/fal")) {
            val resolved = pm.resolveActivity(view(link).addCategory(Intent.CATEGORY_BROWSABLE), 0)
            assertEquals(MainActivity::class.java.name, resolved?.activityInfo?.name)
        }
    }

    @Test
    fun newIntentLoadsItsTargetAndBecomesTheIntent() {
        val controller = start(view())
        val next = view().putExtra("target_url", "/yeni")
        controller.newIntent(next)
        ShadowLooper.idleMainLooper()
        assertEquals("$site/yeni", web(controller.get()).lastLoadedUrl)
        assertSame(next, controller.get().intent)
    }

    @Test
    fun httpsDownloadIsEnqueuedWithSessionCookieAndUserAgent() {
        val activity = launch(view())
        val url = "$site/dosya/rapor.pdf"
        CookieManager.getInstance().setCookie(url, "oturum=abc")
        val dm = activity.getSystemService(DownloadManager::class.java)!!
        val listener = web(activity).downloadListener
        listener.onDownloadStart("http://www.orakle.example/a.pdf", "UA", null, "application/pdf", 1)
        assertEquals(0, shadowOf(dm).requestCount)
        listener.onDownloadStart(url, "GaltelioUA/1", "attachment; filename=\"rapor.pdf\"", "application/pdf", 1)
        // Reading the first row is enough because only one request was enqueued.
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(listOf(Pair("Cookie", "oturum=abc"), Pair("User-Agent", "GaltelioUA/1")), request.requestHeaders)
        assertEquals("rapor.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/rapor.pdf"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
    }

    @Test
    fun networkEventsReachThePageUntilDestroyed() {
        val controller = start(view())
        val cm = controller.get().getSystemService(ConnectivityManager::class.java)!!
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(cm.activeNetwork!!)
        assertEquals("window.dispatchEvent(new Event('offline'));", web(controller.get()).lastEvaluatedJavascript)
        callback.onAvailable(cm.activeNetwork!!)
        assertEquals("window.dispatchEvent(new Event('online'));", web(controller.get()).lastEvaluatedJavascript)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun pageBridgeAsksNotificationPermissionAndReportsNetwork() {
        val activity = launch(view())
        val bridge = web(activity).getJavascriptInterface("GaltelioNativeBridge") as GaltelioNativeBridge
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        bridge.requestNotificationPermission()
        // The bridge posts the request to the WebView, so it runs only once the looper is drained.
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(activity).lastRequestedPermission)
        shadowOf(activity.application).denyPermissions(POST_NOTIFICATIONS)
        bridge.requestNotificationPermission()
        ShadowLooper.idleMainLooper()
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // Fresh capabilities lack NET_CAPABILITY_INTERNET, so the bridge reports no connection
        // until that capability is added.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        assertFalse(bridge.isNetworkConnected())
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertTrue(bridge.isNetworkConnected())
    }
}
