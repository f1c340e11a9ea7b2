package com.galtelio.mobile

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = MainActivity.BASE_URL

    @Before
    fun installWebView() = ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "120.0.0"
    })

    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun launch(intent: Intent) = start(intent).get().also { ShadowLooper.idleMainLooper() }

    private fun web(activity: MainActivity) = shadowOf(activity.bridge.webView)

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
}
