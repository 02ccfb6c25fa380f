/*
 * Exposes native services to JavaScript running in a WebView: HTTP fetches, file downloads, saving
 * images to the gallery, toasts and a string key-value store. Bridge methods are called off the
 * main thread. Network work runs on a small thread pool, and results go back by building a call to
 * a JS function whose name the caller passes, then evaluating it on the UI thread through evalJs.
 * On Android 9 and below, a download or image save that lacks storage permission is parked in a
 * pending slot and handed to the activity if it implements DownloadPermissionHost.
 * resumePendingDownload or resumePendingImage finishes it once the permission prompt returns.
 */
package cn.te.docagent

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * JavaScript interface for the bundled web app. Gives it:
 *
 *   • appInfo()                         – JSON { version, applicationId } (host identity)
 *   • netGet(url, cb)                   – HTTP GET, text body
 *   • netGetBase64(url, cb)             – HTTP GET binary → base64
 *   • download(url,name,mime)           – system-native file download to Downloads/
 *   • saveImageToGallery(b64,mime,name,cb) – save a base64 image to Pictures/
 *   • toast(msg)                        – Android toast
 *   • prefGet(k, cb)/prefSet(k,v)       – SharedPreferences KV
 */
class JsBridge(private val activity: Activity, private val webView: WebView) {

    /**
     * Fixed pool of four threads, so a fifth concurrent netGet or netGetBase64 waits in the queue
     * until a thread frees up; after shutdown, further execute calls are rejected with
     * RejectedExecutionException.
     */
    private val io = Executors.newFixedThreadPool(4)
    /**
     * Private store backing prefGet and prefSet; every value goes in and comes out as a string.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences("te_app", Context.MODE_PRIVATE)

    /** Stops the network threads; called when the activity is destroyed. */
    fun shutdown() { io.shutdown() }

    /**
     * evaluateJavascript must run on the UI thread, so both the pool threads and the bridge thread
     * route through here; the script's return value is discarded because the result callback is
     * null.
     */
    private fun evalJs(js: String) {
        activity.runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    // ============================================================
    // Identity / UI helpers
    // ============================================================

    @JavascriptInterface
    fun toast(msg: String) {
        // Toasts need a Looper thread, and bridge methods run off the main thread, hence the hop
        // to the UI thread.
        activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Synchronous: JS gets the string as the call's return value, e.g.
     * {"version":"0.3.0","applicationId":"cn.te.docagent"}; both values are fixed literals, not
     * read from the package.
     */
    @JavascriptInterface
    fun appInfo(): String {
        return JSONObject()
            .put("version", "0.3.0")
            .put("applicationId", "cn.te.docagent")
            .toString()
    }

    // ============================================================
    // Network
    // ============================================================

    /**
     * GET [url] and pass the response as { ok, status, body[, error] } to
     * the JS function named by [cb].
     */
    @JavascriptInterface
    fun netGet(url: String, cb: String) {
        // The bridge call returns at once; JS learns the outcome only when cb is invoked from a
        // pool thread.
        io.execute {
            // Stays 0 when the connection fails before any response code, so status 0 with an
            // error field marks a transport failure.
            var status = 0
            var body = ""
            var err: String? = null
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = 25_000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", desktopUA)
                    setRequestProperty("Accept", "*/*")
                }
                status = conn.responseCode
                // Bodies of 4xx and 5xx responses come from errorStream, which can be null,
                // leaving body empty; a 3xx that was not followed is read from inputStream.
                val stream = if (status in 200..399) conn.inputStream else conn.errorStream
                // Decoded as UTF-8 whatever charset the server declares, and the whole body is
                // held in memory.
                body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                conn.disconnect()
            } catch (e: Exception) {
                // Falls back from the message to the exception class name, then to a fixed text,
                // so the error field is never null.
                err = e.message ?: e::class.simpleName ?: "network error"
            }
            val payload = JSONObject().apply {
                // Needs both no exception and a 2xx code; e.g. a 404 yields ok false, status 404
                // and the error page as body.
                put("ok", err == null && status in 200..299)
                put("status", status)
                put("body", body)
                if (err != null) put("error", err)
            }
            // The payload's toString is a JSON object literal, which is valid JS, so with cb
            // "onData" this evaluates onData({"ok":true,"status":200,"body":"..."}).
            evalJs("$cb(${payload})")
        }
    }

    /**
     * Binary GET → passes { ok, status, base64[, error] } to the JS function
     * named by [cb].
     */
    @JavascriptInterface
    fun netGetBase64(url: String, cb: String) {
        // Same flow as netGet, but the response bytes are returned base64-encoded instead of as
        // text.
        io.execute {
            var status = 0
            var b64 = ""
            var err: String? = null
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    // The read timeout is 5 seconds longer than netGet's.
                    readTimeout = 30_000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", desktopUA)
                    setRequestProperty("Accept", "*/*")
                }
                status = conn.responseCode
                val stream = if (status in 200..399) conn.inputStream else conn.errorStream
                // The whole response is read into memory; a null stream gives an empty array, so
                // base64 ends up as "".
                val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
                conn.disconnect()
                // NO_WRAP keeps the output on one line with no newlines; e.g. 3 bytes encode to 4
                // characters.
                b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (e: Exception) {
                err = e.message ?: e::class.simpleName ?: "network error"
            }
            val payload = JSONObject().apply {
                put("ok", err == null && status in 200..299)
                put("status", status)
                put("base64", b64)
                if (err != null) put("error", err)
            }
            evalJs("$cb(${payload})")
        }
    }

    // ============================================================
    // Downloads
    //
    //   • Android 10+ (API 29+): DownloadManager writes into Download/ and
    //     adds the file to MediaStore.Downloads itself. No WRITE_EXTERNAL_STORAGE
    //     permission needed; system handles scoped storage.
    //   • Android 9 and below (API ≤ 28): needs WRITE_EXTERNAL_STORAGE.
    //     If not granted yet, ask the activity to request it.
    //
    // No app-internal cache. No share-to. Files land directly in Downloads/.
    // ============================================================

    interface DownloadPermissionHost {
        /** The activity decides whether to show the permission dialog. */
        fun requestDownloadPermission(url: String, fileName: String, mime: String)
    }

    /**
     * Arguments of a download waiting on the permission prompt.
     */
    private data class PendingDownload(
        val url: String,
        val fileName: String,
        val mime: String
    )

    /**
     * Single slot, so a second download requested before the prompt resolves replaces the first.
     */
    private var pending: PendingDownload? = null

    @JavascriptInterface
    fun download(url: String, fileName: String, mime: String) {
        // API 29 and up needs no storage permission for DownloadManager's public Downloads
        // destination.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadWithMediaStore(url, fileName, mime)
        } else {
            // Legacy path — need runtime permission first.
            val granted = activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            if (granted) {
                downloadLegacy(url, fileName, mime)
            } else {
                // Stored before asking, so resumePendingDownload can find it when the activity
                // reports back.
                pending = PendingDownload(url, fileName, mime)
                val host = activity as? DownloadPermissionHost
                if (host != null) {
                    host.requestDownloadPermission(url, fileName, mime)
                } else {
                    // With no host, the request stays in pending until a later
                    // resumePendingDownload call.
                    toast("下载需要存储权限，请在系统设置中授予")
                }
            }
        }
    }

    /** Called after the user responds to the permission prompt. */
    fun resumePendingDownload() {
        // Returns quietly when nothing is pending; clearing the slot first means each request is
        // attempted once, whatever the outcome.
        val p = pending ?: return
        pending = null
        val granted = activity.checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            downloadLegacy(p.url, p.fileName, p.mime)
        } else {
            toast("存储权限被拒绝，无法下载文件")
        }
    }

    /** Android 10+ path: DownloadManager puts the file into MediaStore.Downloads. */
    private fun downloadWithMediaStore(url: String, fileName: String, mime: String) {
        try {
            // DownloadManager performs the transfer itself, so the pool is not used and nothing
            // reaches JS; the user sees only toasts and the system notification.
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Replaces path and reserved characters with underscores, e.g. "a/b:c.pdf" becomes
            // "a_b_c.pdf", so the name cannot add folders under the target directory.
            val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                // Lands in Download/TE Web Download/ on shared storage.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "TE Web Download/$safeName")
                addRequestHeader("User-Agent", desktopUA)
                addRequestHeader("Referer", "https://www.te.com.cn/")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // A blank mime falls back to PDF.
                setMimeType(mime.ifBlank { "application/pdf" })
            }
            // The returned download id is not kept, so completion is visible only through the
            // notification.
            dm.enqueue(req)
            toast("已开始下载：$safeName")
        } catch (e: Exception) {
            // Catches failures such as the IllegalArgumentException that Request throws for URLs
            // that are not http or https.
            toast("下载启动失败：${e.message ?: "未知错误"}")
        }
    }

    /** Android ≤ 9 path: write directly into Environment.DIRECTORY_DOWNLOADS. */
    private fun downloadLegacy(url: String, fileName: String, mime: String) {
        // Builds the same request as downloadWithMediaStore; it is only reached once the storage
        // permission is held.
        try {
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "TE Web Download/$safeName"
                )
                addRequestHeader("User-Agent", desktopUA)
                addRequestHeader("Referer", "https://www.te.com.cn/")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setMimeType(mime.ifBlank { "application/pdf" })
            }
            dm.enqueue(req)
            toast("已开始下载：$safeName")
        } catch (e: Exception) {
            toast("下载启动失败：${e.message ?: "未知错误"}")
        }
    }

    // ============================================================
    // Save image to gallery.
    //
    // 与 download 同款权限模型：Android 10+ 走 MediaStore.Images，无需权限；
    // Android ≤ 9 走 Pictures/ 目录，需 WRITE_EXTERNAL_STORAGE。
    // ============================================================

    private data class PendingImage(
        val base64: String,
        val mime: String,
        val fileName: String,
        val cb: String
    )

    /**
     * Single pending image; it keeps the base64 text, which resumePendingImage decodes again.
     */
    private var pendingImage: PendingImage? = null

    @JavascriptInterface
    fun saveImageToGallery(base64: String, mime: String, fileName: String, cb: String) {
        // Decoding first means malformed input is reported through cb before any permission
        // prompt.
        val bytes = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            // The return leaves saveImageToGallery, not just the catch block.
            fail(cb, "base64 解码失败"); return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageWithMediaStore(bytes, mime, fileName, cb)
        } else {
            val granted = activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                saveImageLegacy(bytes, mime, fileName, cb)
            } else {
                pendingImage = PendingImage(base64, mime, fileName, cb)
                val host = activity as? DownloadPermissionHost
                if (host != null) {
                    // Passes an empty url because images have none; the host gets only the file
                    // name and mime.
                    host.requestDownloadPermission("", fileName, mime)
                } else {
                    // In this branch cb is not called, so JS gets no reply.
                    toast("保存图片需要存储权限，请在系统设置中授予")
                }
            }
        }
    }

    /**
     * Image counterpart of resumePendingDownload; cb is answered only through saveImageLegacy, so
     * a decode failure or a denial is reported by toast alone.
     */
    fun resumePendingImage() {
        val p = pendingImage ?: return
        pendingImage = null
        val granted = activity.checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            val bytes = try { Base64.decode(p.base64, Base64.DEFAULT) } catch (_: Exception) {
                toast("图片解码失败"); return
            }
            saveImageLegacy(bytes, p.mime, p.fileName, p.cb)
        } else {
            toast("存储权限被拒绝，无法保存到相册")
        }
    }

    /**
     * Inserts a MediaStore row first, then writes the bytes to the content URI it returns.
     */
    private fun saveImageWithMediaStore(bytes: ByteArray, mime: String, fileName: String, cb: String) {
        try {
            val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            // A blank mime defaults to PNG and is not checked against the actual bytes.
            val realMime = mime.ifBlank { "image/png" }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
                put(MediaStore.Images.Media.MIME_TYPE, realMime)
                // RELATIVE_PATH exists only from API 29, which is why this path is gated on Q; the
                // file goes to Pictures/TE DocAgent.
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/TE DocAgent")
            }
            val uri = activity.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            )
            // insert returns null when the row cannot be created, and cb is told so.
            if (uri == null) { fail(cb, "无法在图库创建文件（存储不可用）"); return }
            // use closes the stream even if write throws, and the exception then reaches the catch
            // and fail.
            activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            ok(cb)
        } catch (e: Exception) { fail(cb, e.message ?: "未知错误") }
    }

    /**
     * Writes the file directly, then asks the media scanner to index it.
     */
    private fun saveImageLegacy(bytes: ByteArray, mime: String, fileName: String, cb: String) {
        try {
            val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val dir = java.io.File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                ), "TE DocAgent"
            )
            // The mkdirs result is unchecked; if it fails, writeBytes throws and the error is
            // reported through fail.
            if (!dir.exists()) dir.mkdirs()
            // A file with the same name in that folder is overwritten, because writeBytes
            // truncates it.
            val out = java.io.File(dir, safeName)
            out.writeBytes(bytes)
            // Tell MediaStore about the file so the gallery app picks it up.
            activity.sendBroadcast(
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out))
            )
            // Reports success once the bytes are written, without waiting for the media scan.
            ok(cb)
        } catch (e: Exception) { fail(cb, e.message ?: "未知错误") }
    }

    /**
     * A blank cb lets callers skip the reply; ok and fail are the only ways the image paths answer
     * JS.
     */
    private fun ok(cb: String) {
        if (cb.isNotBlank()) evalJs("$cb(${JSONObject().put("ok", true)})")
    }
    private fun fail(cb: String, msg: String) {
        if (cb.isNotBlank()) evalJs("$cb(${JSONObject().put("ok", false).put("error", msg)})")
    }

    // ============================================================
    // Preferences (SharedPreferences key/value store)
    // ============================================================

    @JavascriptInterface
    fun prefGet(key: String, cb: String) {
        // A missing key reads as "", so JS cannot tell an absent key from an empty value.
        val v = prefs.getString(key, "") ?: ""
        // quote makes a JS string literal with escapes, e.g. a"b becomes "a\"b", so cb receives a
        // string argument.
        evalJs("$cb(${JSONObject.quote(v)})")
    }

    /**
     * apply writes to disk in the background, but the in-memory map updates at once, so a prefGet
     * right after sees the new value.
     */
    @JavascriptInterface
    fun prefSet(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    // Desktop Edge user agent sent with network requests and downloads.
    private val desktopUA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36 Edg/140.0.0.0"
}
