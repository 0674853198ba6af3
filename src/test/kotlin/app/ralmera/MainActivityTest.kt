/*
 * Robolectric tests start MainActivity from its launcher intent and then act on its WebView
 * through the shadow, calling the client callbacks, the JavaScript interface, the file chooser and
 * the download listener as the WebView or the system would. Each test checks what the activity
 * then starts, evaluates or shows in a toast, and which files it leaves in the cache directory.
 * Export tests keep the bridge's order: begin, append, finish, and then an answer to the save
 * screen. After any export ends, no "movs-export-" file may remain.
 */
package app.ralmera

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The asset page address; only after it is reported as loaded does the activity inject its
     * save script and let the bridge start exports.
     */
    private val start = "https://appassets.androidplatform.net/assets/web/index.html"

    /** Starts the activity that the launcher intent resolves to, as a launcher does. */
    private fun launch() = getApplication().packageManager.getLaunchIntentForPackage("app.ralmera")!!.let {
        // Checks that the launcher intent resolves to MainActivity, so the tests run the activity
        // a launcher would start.
        assertEquals(MainActivity::class.java.name, it.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, it).setup()
    }
    /**
     * Reports a navigation to url with onPageStarted and then onPageFinished, in the order a real
     * WebView uses; the activity's page checks depend on these callbacks.
     */
    private fun MainActivity.open(url: String) = shadowOf(web).webViewClient.run { onPageStarted(web, url, null); onPageFinished(web, url) }
    private fun MainActivity.bridge() = shadowOf(web).getJavascriptInterface("MovsDownloads") as MainActivity.ExportBridge
    private fun MainActivity.choose(callback: ValueCallback<Array<Uri>>) = shadowOf(web).webChromeClient.onShowFileChooser(web, callback, Chooser)
    /**
     * The result is that of shouldOverrideUrlLoading: true keeps the WebView from loading the url
     * itself.
     */
    private fun MainActivity.follow(url: String, mainFrame: Boolean = true) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Request(url, mainFrame))
    /**
     * Export data is buffered in cache files with this prefix, so an empty list shows they were
     * deleted.
     */
    private fun MainActivity.exportFiles() = cacheDir.list()!!.filter { it.startsWith("movs-export-") }
    /** Answers the save screen that this activity opened; [receiver] is the activity that it returns to. */
    private fun MainActivity.save(to: OutputStream, receiver: MainActivity = this) = shadowOf(this).nextStartedActivityForResult.intent.also {
        val uri = Uri.parse("content://documents/export")
        // The stream is registered on the receiver's resolver because after a recreate the new
        // activity is the one that copies the data.
        shadowOf(receiver.contentResolver).registerOutputStream(uri, to)
        shadowOf(receiver).receiveResult(it, RESULT_OK, Intent().setData(uri))
    }
    /**
     * NO_WRAP keeps the encoded chunk on one line, as the page sends it.
     */
    private fun base64(vararg bytes: Byte) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test fun start() {
        val activity = launch().get()
        val web = shadowOf(activity.web)
        // The WebView is the content view's first child.
        assertSame(activity.web, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertEquals(start, web.lastLoadedUrl)
        // The start page is served by shouldInterceptRequest from the app's assets, byte for byte.
        val page = web.webViewClient.shouldInterceptRequest(activity.web, Request(start))!!
        assertArrayEquals(File("src/main/assets/web/index.html").readBytes(), page.data.readBytes())
        activity.open("https://example.com/")
        // A foreign page gets no injected script.
        assertNull(web.lastEvaluatedJavascript)
        activity.open(start)
        assertTrue(web.lastEvaluatedJavascript.startsWith("window.moviesibSaveBlobURL="))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        println("Started ${activity.javaClass.name}, showing ${web.lastLoadedUrl}")
    }

    @Test fun pickVideo() {
        val activity = launch().get()
        val answers = mutableListOf<List<Uri>?>()
        activity.choose { answers += it?.toList() }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "video/*", picker.action to picker.type)
        // A second chooser request while the picker is open leads to a null answer, and the
        // picker's result then gives the one video; the shared list shows only the order of the
        // answers.
        activity.choose { answers += it?.toList() }
        val video = Uri.parse("content://media/video/1")
        shadowOf(activity).receiveResult(picker, RESULT_OK, Intent().setData(video))
        assertEquals(listOf(null, listOf(video)), answers)
    }

    @Test fun export() {
        val controller = launch()
        val activity = controller.get()
        activity.open(start)
        // A blob download with length 3 makes the page call its save hook with the default name
        // 'RalmeRa-export'.
        shadowOf(activity.web).downloadListener.onDownloadStart("blob:x", "", "", "video/mp4", 3)
        assertEquals("window.moviesibSaveBlobURL(\"blob:x\",'RalmeRa-export')", shadowOf(activity.web).lastEvaluatedJavascript)
        val bridge = activity.bridge()
        val id = bridge.begin(3)
        assertTrue(bridge.append(id, base64(1, 2)) && bridge.append(id, base64(3)))
        bridge.finish(id, "clips/a\\b\u0000c.mp4", "video/mp4")
        val saved = ByteArrayOutputStream()
        val request = activity.save(saved)
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "video/mp4", "bc.mp4"), listOf(request.action, request.type, request.getStringExtra(Intent.EXTRA_TITLE)))
        assertArrayEquals(byteArrayOf(1, 2, 3), saved.toByteArray())
        // The cache file is deleted once the copy is done.
        assertEquals(listOf<String>(), activity.exportFiles())
        // Two rotations while the save screen is open: the recreated activity saves the finished file.
        val next = bridge.begin(1)
        bridge.append(next, base64(4))
        bridge.finish(next, "b.mp4", "video/mp4")
        val rotated = ByteArrayOutputStream()
        activity.save(rotated, controller.recreate().recreate().get())
        assertArrayEquals(byteArrayOf(4), rotated.toByteArray())
        assertEquals(listOf<String>(), activity.exportFiles())
    }

    @Test fun exportRefusalsAbortAndFailedCopy() {
        val activity = launch().get()
        val bridge = activity.bridge()
        activity.open("https://example.com/")
        // begin refuses by returning an empty id; on a foreign page no export can start.
        assertEquals("", bridge.begin(1))
        activity.open(start)
        // A declared size this large is refused.
        assertEquals("", bridge.begin(268_435_457))
        val id = bridge.begin(1)
        // Only one export may be open at a time.
        assertEquals("", bridge.begin(1))
        // Two bytes against a declared size of one makes append fail.
        assertFalse(bridge.append(id, base64(1, 2)))
        bridge.finish(id, "", "")
        // After a failed append, finish opens no save screen.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        bridge.abort(id)
        assertEquals(listOf<String>(), activity.exportFiles())
        val next = bridge.begin(1)
        bridge.append(next, base64(1))
        bridge.finish(next, "", "")
        // The writer throws on every byte; the activity shows a toast and still deletes the cache
        // file.
        val request = activity.save(object : OutputStream() { override fun write(b: Int) = throw IOException() })
        // An empty name and type fall back to "RalmeRa-export" and application/octet-stream.
        assertEquals("RalmeRa-export" to "application/octet-stream", request.getStringExtra(Intent.EXTRA_TITLE) to request.type)
        assertEquals("Could not save the export.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<String>(), activity.exportFiles())
    }

    @Test fun links() {
        val activity = launch().get()
        // A web link in the main frame is handed to another app through ACTION_VIEW.
        assertTrue(activity.follow("https://example.com/"))
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.com/"), shadowOf(activity).nextStartedActivity.let { it.action to it.data })
    }

    @Test fun linksThatStayOrAreIgnored() {
        val activity = launch().get()
        // A fragment on the start page and blob: urls stay in the WebView.
        assertFalse(activity.follow("$start#next") || activity.follow("blob:x"))
        // intent: urls and links in sub-frames are blocked but start no activity.
        assertTrue(activity.follow("intent://x") && activity.follow("https://example.com/", mainFrame = false))
        assertNull(shadowOf(activity).nextStartedActivity)
        // With checkActivities on, starting an intent that nothing resolves throws, and the
        // activity answers with a toast.
        shadowOf(getApplication()).checkActivities(true)
        activity.follow("https://example.com/")
        assertEquals("No app is available to open this link.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun back() {
        val activity = launch().get()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // While the WebView has history, back goes back in it and keeps the activity open.
        assertEquals(1 to false, shadowOf(activity.web).goBackInvocations to activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun recreate() {
        val controller = launch()
        shadowOf(controller.get().web).pushEntryToHistory("$start#video")
        // An export is left open when the activity is recreated.
        controller.get().run { open(start); bridge().begin(2) }
        val activity = controller.recreate().get()
        // The recreated WebView's current and last loaded URL are the entry pushed before.
        assertEquals("$start#video" to "$start#video", activity.web.url to shadowOf(activity.web).lastLoadedUrl)
        // The unfinished export is dropped, and the recreated page may start another.
        activity.open(start)
        assertNotEquals("", activity.bridge().begin(1))
        // Exactly one file remains, the new export's, so the dropped export's file is gone.
        assertEquals(1, activity.exportFiles().size)
    }

    @Test fun destroy() {
        val controller = launch()
        val activity = controller.get()
        val answers = mutableListOf<Array<Uri>?>()
        activity.choose { answers += it }
        activity.open(start)
        activity.bridge().begin(1)
        controller.destroy()
        // Destroying the activity answers the pending chooser with null and removes the open
        // export's cache file.
        assertEquals(listOf(null), answers)
        assertEquals(listOf<String>(), activity.exportFiles())
    }

    /**
     * The smallest WebResourceRequest the clients need; only the url and the main-frame flag vary.
     */
    private class Request(private val url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    /**
     * Chooser parameters for a single video; createIntent returns null, so the GET_CONTENT intent
     * checked in pickVideo is not taken from here.
     */
    private object Chooser : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("video/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }
}
