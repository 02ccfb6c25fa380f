package cn.te.docagent

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * The app's one screen: the bundled web page in a WebView, which reaches [JsBridge] as
 * `Android`. On Android 9 and below it asks for the storage permission that the bridge
 * needs, and hands the answer back to it.
 */
class MainActivity : Activity(), JsBridge.DownloadPermissionHost {

    private lateinit var bridge: JsBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        bridge = JsBridge(this, webView)
        webView.addJavascriptInterface(bridge, "Android")
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onDestroy() {
        bridge.shutdown()
        super.onDestroy()
    }

    override fun requestDownloadPermission(url: String, fileName: String, mime: String) {
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        bridge.resumePendingDownload()
        bridge.resumePendingImage()
    }

    private companion object {
        const val REQUEST_STORAGE = 1
    }
}
