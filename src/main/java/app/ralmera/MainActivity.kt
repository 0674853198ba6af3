/*
 * Hosts one WebView that shows the bundled web pages and lets those pages pick a video and save
 * exported files. The trusted flag is set when a page under the asset web path starts loading.
 * When that page finishes, an injected script defines helpers that read a blob in 262144-byte
 * slices and call the bridge's begin, append and finish methods in that order. The bridge writes
 * the slices into a cache temp file, capped at the size declared in begin. Finish opens the system
 * create-document screen, whose result copies the file to the chosen place and deletes it.
 */
package app.ralmera

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {
    lateinit var web: WebView
        private set
    private var pending: ValueCallback<Array<Uri>>? = null
    /**
     * Answers the WebView chooser with the one picked uri, or null on cancel, then clears it so
     * each chooser is answered once.
     */
    private val pickVideo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pending?.onReceiveValue(uri?.let { arrayOf(it) }); pending = null
    }
    /**
     * Atomic because bridge methods run on a WebView background thread while page callbacks run on
     * the UI thread.
     */
    private val trusted = AtomicBoolean(false)
    /**
     * A non-null id marks the single export in progress; begin refuses another until this is
     * cleared.
     */
    private var exportID: String? = null
    private var exportFile: File? = null
    /**
     * The total declared in begin; the export counts as complete only when the file length equals
     * it.
     */
    private var exportSize = 0L
    /**
     * Whatever the outcome (saved, cancelled or failed), the temp file is deleted and the id is
     * cleared so a new export can begin.
     */
    private val saveExport = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val source = exportFile
        try {
            val uri = result.data?.data
            if (result.resultCode == Activity.RESULT_OK && source != null && uri != null) {
                contentResolver.openOutputStream(uri)?.use { destination -> FileInputStream(source).use { it.copyTo(destination) } }
            }
        } catch (_: Exception) {
            toast("Could not save the export.")
        } finally {
            source?.delete(); exportFile = null; exportID = null
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A complete export whose save screen was open when the activity was recreated gets that screen's answer here.
        exportID = savedInstanceState?.getString(EXPORT_ID)
        // The size is taken from the restored file itself; with no file, both stay empty and the
        // size is 0.
        exportFile = savedInstanceState?.getString(EXPORT_FILE)?.let(::File); exportSize = exportFile?.length() ?: 0
        val loader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.addJavascriptInterface(ExportBridge(), "MovsDownloads")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(request.url)
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Navigating anywhere else, even to another path on the asset host, turns trust
                // off for the bridge and the download listener.
                trusted.set(url?.startsWith("https://$ASSET_HOST/assets/web/") == true)
            }
            override fun onPageFinished(view: WebView, url: String?) {
                // Runs on every finished trusted page; the script's own flag keeps the click
                // listener from being added twice to one document.
                if (trusted.get()) web.evaluateJavascript(EXPORT_SCRIPT, null)
            }
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Local assets and blobs stay in this WebView; other main-frame links open in an external app.
                if (request.url.scheme == "https" && request.url.host == ASSET_HOST) return false
                if (request.url.scheme == "blob") return false
                // Subframe requests to other hosts are cancelled without opening anything.
                if (request.isForMainFrame) openExternal(request.url)
                return true
            }
        }
        web.setDownloadListener { download, _, _, _, _ ->
            if (trusted.get() && download.startsWith("blob:")) {
                // The blob URL is quoted as a JSON string so it can sit safely inside the
                // JavaScript call.
                web.evaluateJavascript("window.moviesibSaveBlobURL(${JSONObject.quote(download)},'RalmeRa-export')", null)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // An earlier unanswered chooser is answered with null first; the chooser params
                // are ignored and only videos are offered.
                pending?.onReceiveValue(null); pending = callback; pickVideo.launch("video/*"); return true
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(web) { view, insets ->
            val i = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime())
            view.setPadding(i.left, i.top, i.right, i.bottom); insets
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
        })
        setContentView(web)
        // Only a fresh start loads the start page; a recreated activity resumes its saved history.
        if (savedInstanceState == null) web.loadUrl(START_URL) else web.restoreState(savedInstanceState)
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState); web.saveState(outState)
        // Export state is saved only when the file is complete; for example, a declared size of
        // 1000 with 600 bytes written is not saved, and onDestroy deletes that file.
        if (exportFile?.length() == exportSize) { outState.putString(EXPORT_ID, exportID); outState.putString(EXPORT_FILE, exportFile?.path) }
    }
    /**
     * The pending chooser is answered before the WebView goes away, and an unfinished export file
     * is removed; a complete one waiting for the save screen is kept for the recreated activity.
     */
    override fun onDestroy() {
        pending?.onReceiveValue(null)
        if (!isChangingConfigurations || exportFile?.length() != exportSize) exportFile?.delete()
        web.destroy(); super.onDestroy()
    }
    private fun openExternal(uri: Uri) {
        // Other schemes are dropped without any message.
        if (uri.scheme !in listOf("https", "http", "mailto")) return
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        catch (_: ActivityNotFoundException) { toast("No app is available to open this link.") }
    }
    /**
     * Safe to call from any thread because the toast is posted to the UI thread.
     */
    private fun toast(message: String) = runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }

    /**
     * Exposed to page JavaScript as MovsDownloads; its methods are synchronized on this instance,
     * so calls are handled one at a time.
     */
    inner class ExportBridge {
        @JavascriptInterface @Synchronized @Throws(IOException::class)
        fun begin(size: Long): String {
            // An empty string means rejection: untrusted page, negative size, more than 268435456
            // bytes, or an export already open. A size of 0 is accepted and can be finished at
            // once.
            if (!trusted.get() || size < 0 || size > 268_435_456 || exportID != null) return ""
            val id = UUID.randomUUID().toString(); exportFile = File.createTempFile("movs-export-", ".tmp", cacheDir); exportID = id; exportSize = size
            return id
        }
        @JavascriptInterface @Synchronized
        fun append(id: String, data: String): Boolean {
            // A full 262144-byte slice encodes to 349528 base64 characters, well under this limit.
            if (!trusted.get() || id != exportID || data.length > 400_000) return false
            return runCatching {
                val bytes = Base64.decode(data, Base64.DEFAULT)
                val file = exportFile ?: return@runCatching false
                // Rejects a chunk that would overshoot the declared size; for example, 262144
                // written plus 262144 more exceeds 500000. A bad decode also returns false.
                if (file.length() + bytes.size > exportSize) return@runCatching false
                file.appendBytes(bytes); true
            }.getOrDefault(false)
        }
        @JavascriptInterface @Synchronized
        fun finish(id: String, filename: String, mime: String) {
            val file = exportFile ?: return
            if (!trusted.get() || id != exportID || file.length() != exportSize) return
            // Keeps only the part after the last slash or backslash, strips NUL characters, keeps
            // at most 160 characters, and falls back to a default name when blank.
            val safeName = filename.substringAfterLast('/').substringAfterLast('\\').replace("\u0000", "").take(160).ifBlank { "RalmeRa-export" }
            // Launched on the UI thread because the bridge is called off it; the export state is
            // cleared later by the saveExport callback.
            runOnUiThread {
                saveExport.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime.ifBlank { "application/octet-stream" }).putExtra(Intent.EXTRA_TITLE, safeName))
            }
        }
        @JavascriptInterface @Synchronized
        fun abort(id: String) { if (id == exportID) { exportFile?.delete(); exportFile = null; exportID = null } }
    }
    companion object {
        private const val EXPORT_ID = "exportID"
        private const val EXPORT_FILE = "exportFile"
        private const val ASSET_HOST = "appassets.androidplatform.net"
        private const val START_URL = "https://appassets.androidplatform.net/assets/web/index.html"
        /**
         * The data URL is split at its comma to keep just the base64 payload. Any failed append or
         * read calls abort and rethrows. A capture-phase click handler sends blob links that have
         * a download attribute through the same path.
         */
        private const val EXPORT_SCRIPT = """window.moviesibSaveBlobURL=async function(url,name){const blob=await(await fetch(url)).blob();return window.moviesibSaveBlob(blob,name);};
window.moviesibSaveBlob=async function(blob,name){const id=MovsDownloads.begin(blob.size);if(!id)throw Error('Export unavailable or too large');try{for(let i=0;i<blob.size;i+=262144){const data=await new Promise((ok,no)=>{const r=new FileReader();r.onload=()=>ok(r.result.split(',')[1]);r.onerror=no;r.readAsDataURL(blob.slice(i,i+262144));});if(!MovsDownloads.append(id,data))throw Error('Export failed');}MovsDownloads.finish(id,name,blob.type);}catch(e){MovsDownloads.abort(id);throw e;}};
if(!window.__movsDownloadListener){window.__movsDownloadListener=true;document.addEventListener('click',e=>{const a=e.target.closest('a[download]');if(a&&a.href.startsWith('blob:')){e.preventDefault();window.moviesibSaveBlobURL(a.href,a.download||'RalmeRa-export');}},true);}"""
    }
}
