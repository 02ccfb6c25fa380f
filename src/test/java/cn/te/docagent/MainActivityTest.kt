/*
 * Robolectric tests that build MainActivity through its full lifecycle and then call the JsBridge
 * it registered as "Android", as the page's script would. Calls that report back asynchronously
 * are checked by polling the WebView shadow's last evaluated script for a call of the named
 * callback and parsing its one argument. Network tests serve fixed responses from a local
 * HttpServer on a free port, which stop() shuts after each test. Android 9 cases lower SDK_INT to
 * 28, then answer the storage request through the activity's onRequestPermissionsResult, which
 * resumes both pending download and pending image.
 */
package cn.te.docagent

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** Starts MainActivity as the app does and calls its bridge as the page's JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: JsBridge
    /**
     * Null in tests that serve nothing; stop() uses a safe call so those tests still tear down.
     */
    private var server: HttpServer? = null

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webview)!!
        // This is the same object MainActivity passed to addJavascriptInterface, so the tests
        // drive the activity's own bridge.
        bridge = shadowOf(webView).getJavascriptInterface("Android") as JsBridge
    }

    @After
    fun stop() {
        server?.stop(0)
    }

    /** Serves [status] and [body] at /f on 127.0.0.1; gives that URL. */
    private fun serve(status: Int, body: ByteArray): String {
        // Port 0 lets the system choose a free port; the real one is read back from the server
        // address below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/f") { ex ->
                ex.sendResponseHeaders(status, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}/f"
    }

    /** Waits until the bridge has called back [cb]; gives its argument. */
    private fun awaitCallback(cb: String): String {
        // Ten seconds bounds tests whose callback never comes, so they fail rather than hang.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Running queued main-looper tasks lets a callback posted there from another thread be
            // evaluated before the check.
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(webView).lastEvaluatedJavascript
            // Only the latest script is seen, so each call uses its own callback name. For
            // "onOk({...})" the substring skips "onOk(" (length 4 plus 1) and drops the final ")".
            if (js != null && js.startsWith("$cb(")) return js.substring(cb.length + 1, js.length - 1)
            Thread.sleep(20)
        }
        // fail throws, so the empty return only satisfies the compiler.
        fail("no call of $cb")
        return ""
    }

    /**
     * The shadow records each enqueued request, which the tests read by index and count.
     */
    private fun downloadManager() = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /** Puts the bridge on Android 9 and below, where storage needs WRITE_EXTERNAL_STORAGE. */
    private fun legacySdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)

    /** Answers MainActivity's permission request, as the system would after the dialog. */
    private fun answerPermission(granted: Boolean) {
        // The request must name exactly this one permission.
        assertEquals(
            listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        // The grant is stored before the result arrives, so the permission check made on resume
        // sees it.
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Code 1 matches REQUEST_STORAGE; MainActivity ignores the grant array and resumes both
        // pending actions regardless.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(result))
    }

    @Test
    fun launchShowsBundledPageWithBridge() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        // Confirms the loaded URL points at a real bundled HTML page.
        assertTrue(activity.assets.open("index.html").use { String(it.readBytes()) }.contains("<title>"))
    }

    @Test
    fun appInfoNamesVersionAndApplicationId() {
        val info = JSONObject(bridge.appInfo())
        assertEquals("0.3.0", info.getString("version"))
        assertEquals("cn.te.docagent", info.getString("applicationId"))
    }

    @Test
    fun netGetReportsBodyStatusAndErrors() {
        // Non-ASCII text checks that the body survives decoding unchanged.
        val url = serve(200, "文档 ok".toByteArray())
        bridge.netGet(url, "onOk")
        val ok = JSONObject(awaitCallback("onOk"))
        assertTrue(ok.getBoolean("ok"))
        assertEquals(200, ok.getInt("status"))
        assertEquals("文档 ok", ok.getString("body"))
        assertFalse(ok.has("error"))

        // serve() overwrites the server field and stop() only stops the last one, so the first
        // server is stopped here.
        server!!.stop(0)
        val missing = serve(404, "no such page".toByteArray())
        bridge.netGet(missing, "onMissing")
        val notFound = JSONObject(awaitCallback("onMissing"))
        assertFalse(notFound.getBoolean("ok"))
        assertEquals(404, notFound.getInt("status"))
        assertEquals("no such page", notFound.getString("body"))

        // The port is bound and then closed, leaving nothing listening, so the request fails and
        // reports status 0 with an error.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        bridge.netGet("http://127.0.0.1:$port/f", "onDown")
        val down = JSONObject(awaitCallback("onDown"))
        assertFalse(down.getBoolean("ok"))
        assertEquals(0, down.getInt("status"))
        assertTrue(down.getString("error").isNotEmpty())
    }

    @Test
    fun netGetBase64GivesServedBytes() {
        // Zero, negative and high bytes are not valid text, so they only match if carried as exact
        // base64.
        val bytes = byteArrayOf(0, -1, 10, 65, -128)
        bridge.netGetBase64(serve(200, bytes), "onBytes")
        val res = JSONObject(awaitCallback("onBytes"))
        assertTrue(res.getBoolean("ok"))
        assertArrayEquals(bytes, java.util.Base64.getDecoder().decode(res.getString("base64")))
    }

    @Test
    fun downloadGoesToPublicDownloadFolder() {
        // The name holds each of \ / : * ? " < > | once, and each becomes one "_"; the empty MIME
        // is expected to become application/pdf from the extension.
        bridge.download("https://example.test/doc.pdf", "a\\b/c:d*e?f\"g<h>i|j.pdf", "")
        val safeName = "a_b_c_d_e_f_g_h_i_j.pdf"
        // On the default SDK no MediaStore row is made; the file goes through DownloadManager to a
        // file destination.
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
        val req = shadowOf(downloadManager().getRequest(0))
        assertEquals(Uri.parse("https://example.test/doc.pdf"), req.uri)
        assertEquals("file", req.destination.scheme)
        assertTrue(req.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/TE Web Download/$safeName"))
        assertEquals("application/pdf", req.mimeType)
        val headers = req.requestHeaders.associate { it.first to it.second }
        assertTrue(headers.getValue("User-Agent").contains("Edg/"))
        assertEquals("https://www.te.com.cn/", headers["Referer"])
        assertEquals("已开始下载：$safeName", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadOnAndroid9AsksPermissionThenResumes() {
        legacySdk()
        bridge.download("https://example.test/a.zip", "a.zip", "application/zip")
        // Nothing is enqueued until the permission answer arrives.
        assertEquals(0, downloadManager().requestCount)
        answerPermission(granted = true)
        val req = shadowOf(downloadManager().getRequest(0))
        assertTrue(req.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/TE Web Download/a.zip"))
        assertEquals("application/zip", req.mimeType)

        // Once granted, a second download is enqueued at once, raising the count to 2.
        bridge.download("https://example.test/b.zip", "b.zip", "")
        assertEquals(2, downloadManager().requestCount)
        // After revoking, c.zip must ask again; the denial below leaves the count at 2 and shows a
        // toast.
        shadowOf(activity.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        bridge.download("https://example.test/c.zip", "c.zip", "")
        answerPermission(granted = false)
        assertEquals(2, downloadManager().requestCount)
        assertEquals("存储权限被拒绝，无法下载文件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveImageWritesToMediaStoreImages() {
        val bytes = byteArrayOf(-119, 80, 78, 71)
        val written = ByteArrayOutputStream()
        // The shadow resolver is expected to give the first inserted row id 1, so the bytes
        // written there are captured.
        shadowOf(activity.contentResolver).registerOutputStream(
            Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written
        )
        // Empty MIME is expected to become image/png from the name, and ":" in the name becomes
        // "_".
        bridge.saveImageToGallery(Base64.encodeToString(bytes, Base64.NO_WRAP), "", "p:1.png", "onSaved")
        assertTrue(JSONObject(awaitCallback("onSaved")).getBoolean("ok"))
        assertArrayEquals(bytes, written.toByteArray())
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/TE DocAgent", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("p_1.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))

        // A single base64 character cannot decode, so the callback reports failure with a fixed
        // message.
        bridge.saveImageToGallery("A", "image/png", "bad.png", "onBad")
        val bad = JSONObject(awaitCallback("onBad"))
        assertFalse(bad.getBoolean("ok"))
        assertEquals("base64 解码失败", bad.getString("error"))
    }

    @Test
    fun saveImageOnAndroid9WritesPicturesAfterPermission() {
        legacySdk()
        val bytes = byteArrayOf(1, 2, 3)
        // On Android 9 the image goes to a file under public Pictures only after the grant,
        // followed by one media scan broadcast.
        bridge.saveImageToGallery(Base64.encodeToString(bytes, Base64.NO_WRAP), "image/png", "q.png", "onSaved")
        answerPermission(granted = true)
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TE DocAgent/q.png"
        )
        assertArrayEquals(bytes, file.readBytes())
        val scan = shadowOf(activity.application).broadcastIntents.single()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(file), scan.data)
    }

    @Test
    fun toastShowsText() {
        bridge.toast("已复制")
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun prefSetThenPrefGetGivesValueWhole() {
        // Quotes, a backslash and an apostrophe check that the value is escaped intact inside the
        // callback script.
        val value = "say \"hi\" \\ 'there'"
        bridge.prefSet("note", value)
        bridge.prefGet("note", "onPref")
        // The argument is a JSON string literal, so wrapping it in brackets lets JSONArray
        // unescape it.
        assertEquals(value, org.json.JSONArray("[${awaitCallback("onPref")}]").getString(0))
        bridge.prefGet("unknown", "onNone")
        // A missing key gives an empty string literal, not null.
        assertEquals("\"\"", awaitCallback("onNone"))
    }
}
