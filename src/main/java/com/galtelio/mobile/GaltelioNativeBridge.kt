package com.galtelio.mobile

import android.webkit.JavascriptInterface
import android.webkit.WebView

class GaltelioNativeBridge(private val activity: MainActivity, private val webView: WebView) {
    @JavascriptInterface
    fun requestNotificationPermission() {
        // JavaScript calls arrive on a background thread; the permission request needs the UI thread.
        webView.post { activity.requestNotificationPermissionIfNeeded() }
    }

    @JavascriptInterface
    fun isNetworkConnected(): Boolean = activity.isNetworkConnected()
}
