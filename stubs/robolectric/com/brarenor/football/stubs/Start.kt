/*
 * The start: launches MainActivity under Robolectric as a phone would (MainApplication from the
 * manifest, the real classes, the stand-ins of stubs/), then plays the parts that are not here: the
 * game's page and server, the phone's camera, gallery and network, the user and the store. It reads
 * one command a line from the file named on the command line, or from standard input, and after
 * each prints what the app did. The commands are listed in README.md.
 */
package com.brarenor.football.stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import com.android.billingclient.api.BillingClient
import com.brarenor.football.R
import com.brarenor.football.ui.MainActivity
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunListener
import org.junit.runner.notification.RunNotifier
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
        }
        args.firstOrNull()?.let { System.setProperty("start.script", it) }
        var failed = false
        val notifier = RunNotifier()
        notifier.addListener(object : RunListener() {
            override fun testFailure(failure: Failure) {
                failure.exception.printStackTrace()
                failed = true
            }
        })
        RobolectricTestRunner(Session::class.java).run(notifier)
        exitProcess(if (failed) 1 else 0)
    }
}

/**
 * Keeps every URL that the app loads into a WebView, javascript: ones included. As in a real
 * WebView, a javascript: URL runs in the page and leaves the page's URL as it was.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        loaded.add(url)
        // A javascript: URL is only recorded and never run, whereas a real WebView runs it in the
        // page; other URLs go on to ShadowWebView.
        if (!url.startsWith("javascript:")) super.loadUrl(url)
    }

    companion object {
        val loaded = CopyOnWriteArrayList<String>()
    }
}

/** The phone's gallery: serves content://phone.media/<absolute path> with a _data column. */
class PhoneMedia : ContentProvider() {
    private fun file(uri: Uri) = File(uri.path!!)
    override fun onCreate() = true
    /**
     * Ignores projection, selection, arguments and order and always answers one row whose _data is
     * the URI's path, even for a missing file; MediaStore's provider filters by them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(file(uri).path)) }
    /**
     * Ignores mode and always opens read-only, so writing through such a URI fails, unlike
     * MediaStore, which opens for writing when asked.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * No MIME type is given for any URI, and insert, delete and update change nothing, whereas
     * MediaStore reports an item's type and stores such changes.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@Config(shadows = [RecordingWebView::class])
class Session {
    private val appTags = setOf("MainActivity", "GameFragment", "JSCommunication", "BillingRepository", "BillingDataSource")
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private val bridgeThread = HandlerThread("JavaBridge").apply { start() }
    private var lastForResult: Intent? = null
    private var lastPermissionRequest: Intent? = null

    @Test
    fun play() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(PhoneMedia::class.java, "phone.media")
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "phone.camera"; name = "Camera" } })

        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        webView = activity.findViewById(R.id.webview)
        println("== started")
        settle()
        report()
        val script = System.getProperty("start.script")
        val input = if (script != null) File(script).bufferedReader() else System.`in`.bufferedReader()
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("== $line")
            try {
                run(line)
            } catch (e: Exception) {
                println("failed: $e")
            }
            settle()
            report()
        }
        activity.finish()
    }

    private fun run(line: String) {
        val words = line.split(Regex("\\s+"))
        val rest = line.substringAfter(' ', "").trim()
        val client = webView.webViewClient
        val chrome: WebChromeClient = shadowOf(webView).webChromeClient
        when {
            line.startsWith("Android.") -> callBridge(line.substringAfter('.').substringBefore('('),
                line.substringAfter('(').substringBeforeLast(')'))
            line == "page started" -> client.onPageStarted(webView, webView.url, null)
            line == "page finished" -> {
                shadowOf(webView).pushEntryToHistory(webView.url)
                client.onPageFinished(webView, webView.url)
            }
            words[0] == "page" && words[1] == "error" ->
                @Suppress("DEPRECATION") client.onReceivedError(webView, words[2].toInt(), "error", webView.url)
            words[0] == "page" && words[1] == "title" -> chrome.onReceivedTitle(webView, rest.substringAfter("title "))
            words[0] == "page" && words[1] == "link" -> {
                @Suppress("DEPRECATION") val override = client.shouldOverrideUrlLoading(webView, words[2])
                println(if (override) "link handled by the app" else "link stays in the WebView")
                if (!override) webView.loadUrl(words[2])
            }
            words[0] == "page" && words[1] == "fetch" -> {
                @Suppress("DEPRECATION") val answer = client.shouldInterceptRequest(webView, words[2])
                println(when {
                    answer == null -> "fetched: not served by the app (goes to the network)"
                    answer.data == null -> "fetched: not found"
                    else -> "fetched: status ${answer.statusCode} ${answer.mimeType} ${answer.data.readBytes().size} bytes"
                })
            }
            words[0] == "page" && words[1] == "asks" -> chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse(webView.url ?: "about:blank")
                override fun getResources() = arrayOf(words[2])
                override fun grant(resources: Array<String>) = println("page permission granted: ${resources.toList()}")
                override fun deny() = println("page permission denied")
            })
            line == "page fullscreen on" -> chrome.onShowCustomView(View(activity), object : WebChromeClient.CustomViewCallback {
                override fun onCustomViewHidden() = println("custom view hidden")
            })
            line == "page fullscreen off" -> chrome.onHideCustomView()
            line == "grant" || line == "deny" -> answerPermission(line == "grant")
            line == "camera ok" || line == "camera cancel" -> {
                val request = lastForResult ?: return println("no camera request")
                if (line == "camera ok") {
                    val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                    activity.contentResolver.openOutputStream(output)!!.use {
                        // An 8 by 8 JPEG made from a new bitmap is written in place of a photo,
                        // and the result carries no data Intent.
                        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
                    }
                }
                shadowOf(activity).receiveResult(request, if (line == "camera ok") Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            words[0] == "pick" -> {
                val request = lastForResult ?: return println("no pick request")
                val file = File(rest).absoluteFile
                if (!file.isFile) return println("no such file: $file")
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                    Intent().setData(Uri.parse("content://phone.media" + file.path)))
            }
            line == "rotate" -> {
                controller.recreate()
                activity = controller.get()
                webView = activity.findViewById(R.id.webview)
            }
            line == "back" -> {
                activity.onBackPressedDispatcher.onBackPressed()
                if (activity.isFinishing) println("activity finished")
            }
            line == "click playButton" -> activity.findViewById<Button>(R.id.playButton).performClick()
            words[0] == "network" -> shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .setDefaultNetworkActive(words[1] == "on")
            words[0] == "wait" -> repeat((words[1].toDouble() * 10).toInt()) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            words[0] == "product" && words.size >= 5 -> ShadowBillingClientBuilder.current.addProduct(
                words[1], if (words[2] == "subs") BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP,
                words.subList(3, words.size - 1).joinToString(" "), words.last()
            )
            else -> println("unknown command (see README.md)")
        }
    }

    /** Calls a method of the object registered as "Android" on a thread with a Looper, as the page would. */
    private fun callBridge(name: String, arguments: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("Android") ?: return println("no object registered as Android")
        val args = JSONArray("[$arguments]")
        val method = bridge.javaClass.methods.firstOrNull {
            it.name == name && it.parameterCount == args.length() && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return println("Android.$name: no such bridge method with ${args.length()} arguments")
        val values = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Array<String>::class.java -> args.getJSONArray(i).let { a -> Array(a.length()) { a.getString(it) } }
                Boolean::class.javaPrimitiveType -> args.getBoolean(i)
                Int::class.javaPrimitiveType -> args.getInt(i)
                else -> args.getString(i)
            }
        }
        val done = CountDownLatch(1)
        var result: Any? = null
        Handler(bridgeThread.looper).post {
            try {
                result = method.invoke(bridge, *values.toTypedArray())
            } catch (e: InvocationTargetException) {
                result = "threw ${e.cause}"
            } finally {
                done.countDown()
            }
        }
        while (!done.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        if (method.returnType != Void.TYPE) println("returned: $result")
    }

    /** Answers the permission dialog that the app opened last, as the user would. */
    private fun answerPermission(granted: Boolean) {
        val request = lastPermissionRequest ?: return println("no permission request")
        lastPermissionRequest = null
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Every permission asked gets the same answer in one go with RESULT_OK, whereas the system
        // dialog lets the user answer each permission separately.
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { answer }))
    }

    /** Lets posted and delayed work of the main and bridge threads run. */
    private fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
        }
    }

    private fun report() {
        ShadowLog.getLogs().filter { it.tag in appTags }.forEach { println("log ${it.tag}: ${it.msg}") }
        ShadowLog.clear()
        RecordingWebView.loaded.forEach { println("loaded: $it") }
        RecordingWebView.loaded.clear()
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.forEach {
            if (it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) lastPermissionRequest = it.intent
            else lastForResult = it.intent
        }
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
            if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                println("asked permissions: ${it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()}")
            } else {
                println("started: ${it.action} ${it.data ?: it.type ?: ""}")
            }
        }
        fun state(id: Int) = when (activity.findViewById<View>(id).visibility) {
            View.VISIBLE -> "visible"; View.INVISIBLE -> "invisible"; else -> "gone"
        }
        val button = activity.findViewById<Button>(R.id.playButton)
        println("views: webview ${state(R.id.webview)} ${webView.url}, playButton ${state(R.id.playButton)} \"${button.text}\", " +
            "imageView2 ${state(R.id.imageView2)}, editText ${state(R.id.editText)}")
    }
}
