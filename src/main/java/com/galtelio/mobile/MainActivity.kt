/*
 * Hosts a Capacitor bridge web view and sets up native services around it. On creation it
 * registers the notification channel, configures web view settings, cookies, the JavaScript
 * interface and download handling, and starts a network monitor. It then routes the launch intent,
 * and later intents arriving through onNewIntent take the same route. Push extras and deep links
 * are reduced to an https address on the site before the web view loads them. The network callback
 * is the only state shared across lifecycle methods: it is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.galtelio.mobile

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    companion object {
        /**
         * Root of the addresses the sanitizers build; it has no trailing slash, so callers add
         * one.
         */
        const val BASE_URL = "https://www.orakle.example"
        const val CHANNEL_ID = "galtelio_readings_channel"
        private const val REQ_POST_NOTIFICATIONS = 1001
    }

    /**
     * Kept so onDestroy can unregister the same instance; it stays null if the connectivity
     * service is unavailable.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configuration runs before intent routing because a JavaScript interface appears only in
        // pages loaded after it is added.
        createGaltelioNotificationChannel()
        configureSecureWebViewAndBridge()
        registerNetworkMonitor()
        handleDeepLinkOrPushIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one instead of the
        // launch intent.
        setIntent(intent)
        handleDeepLinkOrPushIntent(intent)
    }

    private fun configureSecureWebViewAndBridge() {
        // If the bridge has no web view yet, this returns and leaves the default settings.
        val wv = bridge?.webView ?: return

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are refused, while first-party cookies are accepted and flushed
            // to storage.
            setAcceptThirdPartyCookies(wv, false)
            flush()
        }

        wv.addJavascriptInterface(GaltelioNativeBridge(this, wv), "GaltelioNativeBridge")

        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            if (url == null) return@setDownloadListener
            // Only https downloads proceed; anything else is dropped without a message.
            if (!url.startsWith("https://")) return@setDownloadListener

            try {
                val req = DownloadManager.Request(Uri.parse(url))
                // The page's cookies and user agent are copied so the download manager request
                // carries the same session as the page.
                val cookie = CookieManager.getInstance().getCookie(url)
                if (!cookie.isNullOrEmpty()) req.addRequestHeader("Cookie", cookie)
                req.addRequestHeader("User-Agent", userAgent)

                // The name is guessed from the URL, Content-Disposition and MIME type, and it is
                // reused as the file name in the public Downloads folder.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                req.setTitle(fileName)
                req.setDescription("ORAKLE dosyası indiriliyor...")
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(req)
            } catch (e: Exception) {
                Log.w("MainActivity", "Download failed", e)
                Toast.makeText(this, "ORAKLE dosyası indirilemedi", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun handleDeepLinkOrPushIntent(intent: Intent?) {
        if (intent == null) return

        // 1) Push payload'dan gelen target_url (öncelikli)
        val targetFromPush = intent.getStringExtra("target_url") ?: intent.getStringExtra("url")

        // 2) Deep link (galtelio://... veya https://www.orakle.example/...)
        val dataUri = intent.data

        // Push extras take priority over the data URI. target_url is used when present, and url
        // only when target_url is absent. A blank extra falls through to the data URI.
        val finalUrl = when {
            !targetFromPush.isNullOrBlank() -> sanitizeTargetUrl(targetFromPush)
            dataUri != null -> sanitizeDeepLinkUri(dataUri)
            else -> null
        }

        if (!finalUrl.isNullOrBlank()) {
            // Posting defers the load to the web view's message queue, so it runs after the
            // current UI-thread work.
            bridge?.webView?.post {
                bridge?.webView?.loadUrl(finalUrl)
            }
        }
    }

    /**
     * Trims the input and returns it unchanged if it already starts with the site's https address.
     * Otherwise "/fal/7" becomes BASE_URL plus "/fal/7", and "./fal/7" becomes the www address
     * plus "fal/7". Anything else, such as an http link, falls back to the bildirimler page.
     */
    fun sanitizeTargetUrl(raw: String): String {
        val cleaned = raw.trim()

        if (cleaned.startsWith("https://www.orakle.example/") || cleaned.startsWith("https://orakle.example/")) {
            return cleaned
        }

        if (cleaned.startsWith("./")) {
            return "https://www.orakle.example/" + cleaned.removePrefix("./")
        }

        if (cleaned.startsWith("/")) {
            return BASE_URL + cleaned
        }

        return "$BASE_URL/bildirimler"
    }

    private fun sanitizeDeepLinkUri(uri: Uri): String {
        val scheme = uri.scheme?.lowercase().orEmpty()
        val host = uri.host?.lowercase().orEmpty()

        if (scheme == "https" && (host == "www.orakle.example" || host == "orakle.example")) {
            return uri.toString()
        }

        if (scheme == "galtelio") {
            val path = uri.path ?: ""
            return "$BASE_URL/" + host + path
        }

        return BASE_URL
    }

    private fun createGaltelioNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ORAKLE Fal Bildirimleri",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Hazırlanan fal yorumları ve günlük kahve falı bildirimleri"
            enableVibration(true)
            vibrationPattern = longArrayOf(180, 80, 180)
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(channel)
    }

    /**
     * Requests POST_NOTIFICATIONS only on API 33 and later, and only when it is not already
     * granted.
     */
    fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_POST_NOTIFICATIONS
                )
            }
        }
    }

    private fun registerNetworkMonitor() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

        // These callbacks may run off the main thread, so each one switches to the UI thread
        // before calling evaluateJavascript.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    bridge?.webView?.evaluateJavascript("window.dispatchEvent(new Event('online'));", null)
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    bridge?.webView?.evaluateJavascript("window.dispatchEvent(new Event('offline'));", null)
                }
            }
        }

        cm.registerDefaultNetworkCallback(networkCallback!!)
    }

    /**
     * Returns false at the first missing step (no service, no active network or no capabilities);
     * otherwise it reports whether the active network has the internet capability.
     */
    fun isNetworkConnected(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onPause() {
        super.onPause()
        // Writes in-memory cookies to persistent storage so the session survives if the process is
        // killed while paused.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        // The callback is unregistered before super.onDestroy so it stops posting JavaScript to a
        // web view that is being torn down.
        networkCallback?.let {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(it)
        }
        super.onDestroy()
    }
}
