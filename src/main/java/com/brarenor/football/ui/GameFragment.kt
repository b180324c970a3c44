/*
 * Hosts the game page in a WebView and keeps the page, the native controls and the Android system
 * in step. onViewCreated does the setup in order: it needs the binding made in onCreateView, then
 * it builds the media cache folder and an asset loader that serves it, configures the WebView and
 * its two clients, attaches the JS bridge, and then loads the game or restores saved state.
 * PageCallbacks tracks loading through the shared pageLoaded, timerRunning and retryTimer fields,
 * which onDestroyView also resets. Photos and audio returned by other activities are copied into
 * the cache folder, and the page gets their /media/ URLs through a javascript: call.
 */
package com.brarenor.football.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebViewAssetLoader

import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.brarenor.football.BillingRepository
import com.brarenor.football.GameViewModel
import com.brarenor.football.JsCommunication
import com.brarenor.football.MainApplication
import com.brarenor.football.R
import com.brarenor.football.binding.GameFragmentBinding

import im.delight.android.webview.AdvancedWebView

import kotlinx.coroutines.runBlocking

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * Fragment whose fields hold the WebView, its clients and the load and retry state; all lateinit
 * views are set in onViewCreated, so the callbacks must not run before it.
 */
class GameFragment : Fragment() {

    private val tag = "GameFragment"
    private lateinit var viewModel: GameViewModel

    /* Define the binding object. */
    private var binding: GameFragmentBinding? = null
    private lateinit var backgroundImage: ImageView
    private lateinit var playButton: Button
    private val pageCallbacks = PageCallbacks()
    private lateinit var myWebView: AdvancedWebView
    private lateinit var webChromeClient: WebChromeClient
    private lateinit var webViewClient: WebViewClient
    /**
     * When true, startGame appends the test_premium query flag to the game URL.
     */
    private var premium = false
    private var ignoreSslErrors = false
    /**
     * Non-null only while a full-screen view from the page is shown; onShowCustomView uses it to
     * refuse a second one.
     */
    private var customView: View? = null
    private var customViewContainer: FrameLayout? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Set false by onPageStarted and true by onPageFinished; showRetryButton swaps in the error
     * screen only while it is false.
     */
    private var pageLoaded = false
    /**
     * True while retryTimer holds a scheduled task, so scheduleRetry and cancelRetry know whether
     * the timer must be replaced.
     */
    private var timerRunning = false
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var assetLoader: WebViewAssetLoader
    private lateinit var jsCommunication: JsCommunication
    private lateinit var cacheDir: File
    private lateinit var repository: BillingRepository
    private lateinit var reviewManager: ReviewManager

    /**
     * Serves as both the game's host and the asset loader's domain, so requests for /media/ on
     * this host are answered from the cache folder, not the network.
     */
    val host: String = "www.language-games.example"
    private val gameUrl: String = "https://$host/secure/students/football/html5/bin/FootballApplication.php?store=Android"
    /**
     * A java.util.Timer cannot schedule again after cancel, so each cancel below is followed by a
     * new Timer.
     */
    private var retryTimer = Timer()
    /**
     * Read when image capture returns; an empty value makes that result skip the page callback.
     */
    var fileUrl : String = ""

    /**
     * These codes are matched in onActivityResult, and recordAudioRequestCode in
     * onRequestPermissionsResult.
     */
    private val photoRequestCode = 1
    private val audioRequestCode = 2
    private val imageCaptureRequestCode = 3
    private val recordAudioRequestCode = 4

    /**
     * Runs after onCreateView, so binding is already inflated; the callbacks and clients built
     * here read the lateinit fields, so they are assigned first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.v(tag, "onViewCreated")

        val app: MainApplication = requireActivity().application as MainApplication
        val billingRepository = app.appContainer.billingRepository
        val viewModelFactory = GameViewModel.Factory(billingRepository)
        viewModel = ViewModelProvider(this, viewModelFactory)[GameViewModel::class.java]

        // Hands the view model and this fragment to the layout's data-binding expressions.
        binding!!.viewModel = viewModel
        binding!!.fragment = this

        repository = billingRepository

        reviewManager = ReviewManagerFactory.create(requireContext())
        Log.i(tag, "Review Manager Created")

        // Media handed to the page is written under the app cache in a "media" folder; mkdirs
        // creates it on first use.
        cacheDir = File(requireContext().cacheDir, "media")
        if(!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        assetLoader = WebViewAssetLoader.Builder().setDomain(host)
            .addPathHandler("/media/", WebViewAssetLoader.InternalStoragePathHandler(requireContext(), cacheDir)).build()

        connectivityManager = (context?.getSystemService(
            Context.CONNECTIVITY_SERVICE
        )) as ConnectivityManager

        backgroundImage = binding!!.imageView2
        playButton = binding!!.playButton
        myWebView = binding!!.webview
        // PageCallbacks receives the AdvancedWebView page events; the view stays hidden until a
        // page finishes.
        myWebView.setListener(pageCallbacks)
        myWebView.visibility = View.INVISIBLE

        // Configure WebView
        val webSettings: WebSettings = myWebView.settings
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.setAppCacheEnabled(true)
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true
        webSettings.allowFileAccess = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webSettings.javaScriptEnabled = true
        // Lets the page start audio or video without a user tap.
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.setSupportMultipleWindows(true)
        // Together with loadWithOverviewMode, lays the page out to the viewport width and shows it
        // zoomed out to fit.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.builtInZoomControls = false
        webSettings.setSupportZoom(false)
        webSettings.defaultZoom = WebSettings.ZoomDensity.FAR
        webSettings.saveFormData = true

        // Permission requests
        webChromeClient = object : WebChromeClient() {

            // For fullscreen mode
            override fun onHideCustomView() {
                // Reverses onShowCustomView by showing the WebView again, removing the full-screen
                // view and telling the page through the saved callback; it does nothing when no
                // view is shown.
                super.onHideCustomView()
                if (customView == null) {
                    return
                }
                myWebView.visibility = View.VISIBLE
                customViewContainer?.visibility = View.INVISIBLE
                customView?.visibility = View.INVISIBLE
                customViewContainer?.removeView(customView)
                customViewCallback?.onCustomViewHidden()
                customView = null
            }

            // Handles each resource the page asks for separately. If a matching Android runtime
            // permission is missing, it asks the system and leaves the WebView request pending; if
            // nothing is missing, it grants every resource of the request at once. request!!
            // throws when the WebView passes null.
            override fun onPermissionRequest(request: PermissionRequest?) {
                Log.i(tag, "Permission Request: " + request)
                var requiredPermissions: MutableList<String>

                for (permission in request!!.resources) {
                    when (permission) {
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE, Manifest.permission.RECORD_AUDIO -> {
                            Log.i(tag, "Asking for audio permission")
                            val permissionCheck = ContextCompat.checkSelfPermission(
                                context!!,
                                Manifest.permission.RECORD_AUDIO
                            )
                            val modifyAudioSetting = ContextCompat.checkSelfPermission(
                                context!!,
                                Manifest.permission.MODIFY_AUDIO_SETTINGS
                            )
                            ContextCompat.checkSelfPermission(context!!, PermissionRequest.RESOURCE_AUDIO_CAPTURE)

                            requiredPermissions = ArrayList()
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                requiredPermissions.add(Manifest.permission.RECORD_AUDIO)
                            }
                            // Audio capture also requires MODIFY_AUDIO_SETTINGS, so both
                            // permissions are checked and requested together.
                            if (!(modifyAudioSetting == PackageManager.PERMISSION_GRANTED)) {
                                requiredPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
                            }
                            //If there is permission required, launch the dialog
                            if (!requiredPermissions.isEmpty()) {
                                Log.i(tag, "Requesting permissions for audio recording")
                                requiredPermissions.forEach {
                                    Log.i(tag, it)
                                }
                                // The answer arrives in onRequestPermissionsResult, which reloads
                                // the page when everything was granted, so the page asks again and
                                // this time falls into the grant branch.
                                requestPermissions(requiredPermissions.toTypedArray(), 111)
                            }
                            //If everything is allowed, simply grant permission to the request
                            else {
                                request.grant(request.resources)
                            }
                        }
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE, Manifest.permission.CAMERA -> {
                            Log.i(tag, "Asking for camera permission")
                            // Runtime permission checks exist from Android 6.0 on; on older
                            // versions this branch neither grants nor requests.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                val permissionCheckCamera = ContextCompat.checkSelfPermission(
                                    context!!,
                                    Manifest.permission.CAMERA
                                )
                                ContextCompat.checkSelfPermission(
                                    context!!,
                                    PermissionRequest.RESOURCE_VIDEO_CAPTURE
                                )

                                requiredPermissions = ArrayList()
                                if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
                                    requiredPermissions.add(Manifest.permission.CAMERA)
                                }
                                //If there is permission required, launch the dialog
                                if (!requiredPermissions.isEmpty()) {
                                    requiredPermissions.forEach {
                                        Log.i(tag, it)
                                    }
                                    requestPermissions(requiredPermissions.toTypedArray(), 112)
                                }
                                //If everything is allowed, simply grant permission to the request
                                else {
                                    request.grant(request.resources)
                                }
                            }
                        }
                        // All three storage names are resolved by checking READ_EXTERNAL_STORAGE
                        // alone.
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION -> {
                            Log.i(tag, "Asking for storage permission")
                            val permissionCheck = ContextCompat.checkSelfPermission(
                                context!!,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            )

                            requiredPermissions = ArrayList()
                            if (!(permissionCheck == PackageManager.PERMISSION_GRANTED)) {
                                requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                            }
                            //If there is permission required, launch the dialog
                            if (!requiredPermissions.isEmpty()) {
                                requiredPermissions.forEach {
                                    Log.i(tag, it)
                                }
                                requestPermissions(requiredPermissions.toTypedArray(), 113)
                            }
                            //If everything is allowed, simply grant permission to the request
                            else {
                                request.grant(request.resources)
                            }
                        }
                        else -> {
                            // Request all other permissions
                            Log.i(tag, "Asking for other permission")
                            // Any other resource string is passed straight to checkSelfPermission
                            // as a permission name.
                            val permissionCheck = ContextCompat.checkSelfPermission(
                                context!!,
                                permission
                            )

                            requiredPermissions = ArrayList()
                            if (!(permissionCheck == PackageManager.PERMISSION_GRANTED)) {
                                requiredPermissions.add(permission)
                            }
                            //If there is permission required, launch the dialog
                            if (requiredPermissions.isNotEmpty()) {
                                requiredPermissions.forEach {
                                    Log.i(tag, it)
                                }
                                requestPermissions(requiredPermissions.toTypedArray(), 114)
                            }
                            //If everything is allowed, simply grant permission to the request
                            else {
                                request.grant(request.resources)
                            }

                        }
                    }
                }
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)

                // The page title is used as an error signal. For example, a title "404 Not Found"
                // contains "404" and shows the retry button, while any other title becomes the
                // window title. The matching is case-sensitive, so "error" in lower case does not
                // count.
                if (title.contains("404") || title.contains("500") || title.contains("Error") || title.contains(
                        "page not found"
                    ) || title.contains("not available") || title.contains(" The webpage cannot be opened")
                ) {
                    pageCallbacks.showRetryButton()
                } else {
                    activity?.window?.setTitle(title)
                }
            }

            override fun onShowCustomView(
                view: View?,
                requestedOrientation: Int,
                callback: CustomViewCallback?
            ) {
                // This three-argument overload only delegates to the default handling; the
                // two-argument overload below does the work.
                super.onShowCustomView(view, requestedOrientation, callback)
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                Log.i(tag, "onShowCustomView called")
                // Only one full-screen view is kept, so a second one is dismissed at once through
                // its own callback.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                // Swaps the WebView for the page's view inside customViewContainer. The container
                // is looked up further down, so the ?. calls do nothing while it is still null.
                view?.let {
                    customView = view
                    view.visibility = View.VISIBLE
                    myWebView.visibility = View.INVISIBLE
                    customViewContainer?.visibility = View.VISIBLE
                    customViewContainer?.addView(view)
                    customViewCallback = callback
                    Log.i(tag, "View visible? " + (view.visibility == View.VISIBLE))
                    Log.i(tag, "WebView visible? " + (myWebView.visibility == View.VISIBLE))
                    Log.i(tag, "CustomViewContainer visible? " + (customViewContainer?.visibility == View.VISIBLE))
                } ?: Log.i(tag, "View is null")
            }
        }

        myWebView.webChromeClient = webChromeClient

        // Uses hardware layers from KitKat on and software layers on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // JsCommunication is a shared instance and is attached to this activity, fragment, billing
        // repository, WebView and text field; later code reads its textField.
        jsCommunication = JsCommunication.instance
        jsCommunication.attach(activity as Activity, this, repository, myWebView, binding!!.editText)

        // TouchBlocker consumes every touch, so the text field never reacts to taps directly.
        jsCommunication.textField.setOnTouchListener(TouchBlocker())

        customViewContainer =
            requireView().findViewById(R.id.customViewContainer)

        // This callback will only be called when this fragment is at least Started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            // Handle the back button event
            Log.i(tag, "Back button pressed")
            // Back first moves through the WebView's history; only on the first page does it leave
            // the fragment.
            if (myWebView.canGoBack()) {
                Log.i(tag, "Going back in WebView")
                myWebView.goBack()
            } else {
                // Disabling this callback before re-dispatching passes the press to the next
                // handler instead of back into this one; it is enabled again so later presses
                // reach the WebView.
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }

        // Set Web View interface
        myWebView.addJavascriptInterface(jsCommunication, "Android")

        playButton.setOnClickListener { pageCallbacks.startGame() }

        webViewClient = object : WebViewClient() {
            // Reveals the WebView and text field and hides the background image once any page has
            // loaded.
            override fun onPageFinished(view: WebView, url: String?) {
                myWebView.visibility = View.VISIBLE

                val fragmentEditText = JsCommunication.instance.textField
                fragmentEditText.visibility = View.VISIBLE

                binding!!.imageView2.visibility = View.INVISIBLE
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                if (ignoreSslErrors) {
                    if (handler != null) {
                        handler.proceed()
                    }
                } else {
                    super.onReceivedSslError(view, handler, error)
                }
            }

            // Returns the cached file for /media/ URLs on the game host and null for everything
            // else, so the WebView loads those URLs normally.
            override fun shouldInterceptRequest(view: WebView,
                                                request: WebResourceRequest): WebResourceResponse? {
                return assetLoader.shouldInterceptRequest(request.url)
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return assetLoader.shouldInterceptRequest(Uri.parse(url))
            }

            // The request-based overload turns the URL into a string and defers to the string
            // version, so both API levels follow one rule.
            override fun shouldOverrideUrlLoading(view: WebView,
                                                  request: WebResourceRequest): Boolean {
                return shouldOverrideUrlLoading(view, request.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.i(tag, "shouldOverrideUrlLoading")

                // Only game-page URLs stay in the WebView. For example,
                // ".../FootballApplication.php?store=Android" contains "FootballApplication.php"
                // and returns false to load in place, while any other link is handed to an
                // ACTION_VIEW intent.
                if (!(url.toString().contains("FootballApplicationActivity.php") || url.toString()
                        .contains("FootballApplication.php"))
                ) {
                    val openLink = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(openLink)
                    return true // any other link is opened outside the WebView
                }
                return false
            }
        }

        myWebView.webViewClient = webViewClient
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Start the game
        if (savedInstanceState == null) {
            // On a fresh start the page is loaded at an initial scale that MainActivity computes;
            // the cast throws if another activity hosts this fragment.
            myWebView.setPadding(0, 0, 0, 0)
            myWebView.setInitialScale((activity as MainActivity).getDisplayWidthPercent())

            // Load page
            pageCallbacks.startGame()
        } else {
            // just restore the state
            myWebView.restoreState(savedInstanceState)
        }
    }

    /**
     * ext is only compared with "audio"; any other value, including the default, selects the
     * images column. Both constants name the MediaStore "_data" column, so the lookup gives a file
     * path or null.
     */
    fun getDataPath(context: Context, contentUri: Uri, ext: String = "image"): String? {
        var cursor: Cursor? = null
        return try {
            val proj = arrayOf(MediaStore.MediaColumns.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            // A null cursor makes the !! throw, which is a RuntimeException and ends in the null
            // result.
            val column_index = if (ext == "audio") cursor?.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)!! else cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)!!
            cursor?.moveToFirst()
            cursor?.getString(column_index)
        } catch (e: RuntimeException) {
            // No cursor, no _data column (as from documents providers) or no row: the path is unknown
            null
        } finally {
            // Runs on every path, so the cursor is closed even when the lookup fails.
            cursor?.close()
        }
    }

    /**
     * An inner class, so the page callbacks can read and change the fragment's button, WebView and
     * load state directly.
     */
    inner class PageCallbacks : AdvancedWebView.Listener {

        /**
         * Clears and hides the play button before loading, so extra taps cannot start more loads.
         * With premium, the URL becomes gameUrl followed by "&test_premium=true".
         */
        fun startGame() {
            playButton.setOnClickListener(null)
            playButton.isEnabled = false
            playButton.visibility = View.INVISIBLE
            val url = if (premium) gameUrl + "&test_premium=true" else gameUrl
            loadPageUrl(url)
        }

        fun loadPageUrl(url: String) {
            myWebView.loadUrl(url)
        }

        /**
         * Starts a 5000 ms watchdog after a page starts loading: if onPageFinished has not
         * cancelled it by then, the retry button appears. The timer runs on its own thread, so the
         * UI work is posted to the WebView. While timerRunning is true, another call adds a second
         * task to the same timer.
         */
        fun scheduleRetry() {
            if (!pageLoaded) {
                if (!timerRunning) {
                    // A timer cancelled by cancelRetry or onDestroyView throws when asked to
                    // schedule again, so a fresh one replaces it before the task is added.
                    retryTimer.cancel()
                    retryTimer.purge()
                    retryTimer = Timer()
                }
                retryTimer.schedule(object : TimerTask() {
                    override fun run() {
                        myWebView.post { showRetryButton() }
                    }
                }, 5000)
                timerRunning = true
            }
        }

        /**
         * Cancelling drops every pending task, and a new Timer is created so scheduleRetry can use
         * it again.
         */
        fun cancelRetry() {
            if (timerRunning) {
                retryTimer.cancel()
                retryTimer.purge()
                retryTimer = Timer()
                timerRunning = false
            }
        }

        /**
         * Can be reached from the timer, from title or error checks, or with no network. It
         * cancels the watchdog first so the button is not shown twice, and does all view changes
         * through post so they run on the UI thread.
         */
        fun showRetryButton() {
            cancelRetry()
            myWebView.post { // Run on the UI thread
                playButton.text = "RETRY"
                playButton.isEnabled = true
                Log.i(tag, "Show the button")
                playButton.visibility = View.VISIBLE
                playButton.alpha = 1f
            }

            // Define a Runnable to set the ImageView properties
            if (!pageLoaded) {
                myWebView.post {
                    backgroundImage.setImageResource(R.drawable.error)
                    backgroundImage.visibility = View.VISIBLE
                    myWebView.visibility = View.INVISIBLE
                    myWebView.stopLoading()
                }

                playButton.setOnClickListener {
                    // The listener removes itself and dims the button on the first tap, so one
                    // retry runs at a time until the next showRetryButton sets it again.
                    playButton.setOnClickListener(null)
                    playButton.isEnabled = false
                    playButton.alpha = 0.5f
                    pageCallbacks.loadPageUrl(myWebView.url!!)
                }
            }
        }

        override fun onPageStarted(url: String?, favicon: Bitmap?) {
            // A new load resets pageLoaded. If ConnectivityManager says the default network is not
            // active, the retry button shows at once; otherwise the 5 s watchdog is started.
            pageLoaded = false
            if (!connectivityManager.isDefaultNetworkActive) {
                showRetryButton()
            } else {
                scheduleRetry()
            }
        }

        override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
            // Only host-lookup failures show the retry button right away; other error codes are
            // left to the watchdog timer.
            when (errorCode) {
                WebViewClient.ERROR_HOST_LOOKUP -> showRetryButton()
            }
        }

        override fun onExternalPageRequest(url: String?) {
            Log.i(tag, "External page requested: $url")
            // Only Play Store links and the privacy-policy prefix are loaded inside the WebView;
            // blank and all other external URLs are just logged.
            if (!url.isNullOrBlank()) {
                if (url.startsWith("https://play.google.com/")) {
                    myWebView.loadUrl(url)
                } else if (url.startsWith("https://www.quiz-games.example/privacy-policy")) {
                    myWebView.loadUrl(url)
                }
            }
        }

        override fun onPageFinished(url: String?) {
            // Marks the load done and stops the watchdog before showing the page, so a pending
            // timeout cannot switch to the error screen.
            pageLoaded = true
            cancelRetry()
            myWebView.visibility = View.VISIBLE
            JsCommunication.instance.textField.visibility = View.VISIBLE

            // activity!! throws if the fragment is already detached when the page finishes.
            val editText = activity!!.findViewById<EditText>(R.id.editText)
            editText.visibility = View.VISIBLE
            // The setFocusable(int) overload exists from Android 8.0 on, so older versions keep
            // the field's current focus setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JsCommunication.instance.textField.setFocusable(View.FOCUSABLE)
            }

            Log.i(tag, "Show the image, hide the button")
            backgroundImage.visibility = View.INVISIBLE
            playButton.visibility = View.INVISIBLE
        }

        override fun onDownloadRequested(
            url: String?,
            suggestedFilename: String?,
            mimeType: String?,
            contentLength: Long,
            contentDisposition: String?,
            userAgent: String?
        ) {
            // Downloads are only logged; nothing is saved.
            Log.i(tag, "Dowload Request")
        }
    }

    /**
     * Uses the Play in-app review API: requestReviewFlow runs asynchronously, and its ReviewInfo
     * is passed to launchReviewFlow, whose completion is only logged. requireActivity inside the
     * listener throws if the fragment has been detached by then.
     */
    fun leaveReview() {
        Log.i(tag, "leaveReview")
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            Log.i(tag, "Task successful: " + task.isSuccessful)
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result
                Log.i(tag, reviewInfo.toString())
                val flow = reviewManager.launchReviewFlow(requireActivity(), reviewInfo)
                flow.addOnCompleteListener { _ ->
                    Log.i(tag, "Finished")
                }
            } else {
                val reviewErrorCode = (task.exception as ReviewException).errorCode
            }
        }
    }

    /**
     * Delivers media from other activities to the page as document.callbackFromAndroidMedia(event,
     * {name, extension, url}). Each branch acts only on RESULT_OK, and the url always points at a
     * file in cacheDir served by the asset loader.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(tag, "onActivityResult in GameFragment")
        Log.i(tag, "request code: $requestCode")
        Log.i(tag, "result code: $resultCode")
        var url = ""
        var fileName = ""
        var fileExtension = ""

        when (requestCode) {
            imageCaptureRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(tag, "Result code OK")
                    // Capture results carry no data here; the page gets fileUrl with the extension
                    // fixed to "jpg".
                    val photoUrl = fileUrl
                    if (photoUrl != "") {
                        Log.i(tag, "file URL: $photoUrl")
                        myWebView.loadUrl(
                            "javascript:document.callbackFromAndroidMedia(\"image_captured_android\", {\"extension\": \"" +
                                    "jpg" +
                                    "\", \"url\": \"" + photoUrl + "\" });"
                        )
                    } else {
                        Log.i(tag, "file URL is null")
                    }
                }
            }
            audioRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(tag, "Importing audio...")
                    data?.let {
                        Log.i(tag, "Data is not null")
                        // The return inside this inline let leaves onActivityResult itself, so a
                        // result without a URI sends nothing.
                        data.data ?: return
                        Log.i(tag, "Data: " + data.data.toString())

                        try {
                            val inputStream = requireActivity().contentResolver.openInputStream(data.data!!)
                            // The whole audio stream is read into memory and stored as Base64 text
                            // rather than raw bytes; Base64.DEFAULT also breaks lines every 76
                            // characters.
                            val base64 = Base64.encodeToString(inputStream?.use { it.readBytes() }, Base64.DEFAULT)
                            // createTempFile puts random digits between the prefix and the suffix,
                            // giving a name like _eduStudio_123tempAudio, and that name becomes
                            // the /media/ path.
                            val absoluteFile = File.createTempFile("_eduStudio_", "tempAudio", cacheDir)
                            // writeText runs synchronously inside runBlocking, so the file is
                            // complete before its URL reaches the page.
                            runBlocking {
                                absoluteFile.writeText(base64)
                            }
                            url = "https://$host/media/${absoluteFile.name}"
                            Log.i(tag, "url: $url")
                            Log.i(tag, "absoluteFile: " + absoluteFile.absoluteFile.toString())
                        } catch (e: IOException) {
                            Log.d(tag, "base64 encoding failed")
                            e.printStackTrace();
                            return
                        }
                        try {
                            // Audio is sent with the name "Enter name" and an empty extension.
                            myWebView.loadUrl("javascript:document.callbackFromAndroidMedia(\"sound_picked_android\", {\"name\":\"Enter name\", \"extension\": \"\", \"url\": \"" + url + "\" });")
                            Log.i(tag, "event sent")
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    } ?: Log.i(tag, "Data is null")
                }
            }
            photoRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(tag, "Importing photo...")

                    data?.let {
                        Log.i(tag, "Data is not null")
                        Log.i(tag, "Data: " + data.data.toString())
                        data.data ?: return
                        var ext = ""

                        // Get the uri of the selected file
                        val uri = data.data!!

                        // Save the name of the file
                        val path = getDataPath(requireContext(), data.data!!)
                        if(path != null) {
                            // The last path segment is split on dots. For "/x/IMG_01.final.jpg",
                            // the parts are [IMG_01, final, jpg], so ext is "jpg". joinToString
                            // with limit 2 gives "IMG_01.final." and dropLast trims that to
                            // "IMG_01.final". For a name with no dot, such as "photo", ext becomes
                            // "photo" and fileName becomes "".
                            val nameParts = path.split("/", ignoreCase = true, limit = 0).last().split(".")
                            ext = nameParts.last()
                            if(nameParts.isNotEmpty()) {
                                fileName =
                                    nameParts.joinToString(
                                        ".",
                                        "",
                                        "",
                                        nameParts.size - 1,
                                        ""
                                    ).dropLast(1)
                            }
                        }
                        fileExtension = ext
                        Log.i(tag, "name: $fileName")
                        Log.i(tag, "extension: $ext")

                        // Save the photo
                        try {
                            // The picked image is decoded in full and re-encoded as a JPEG at
                            // quality 100 into a new temp file, whatever its original format was.
                            val bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri)
                            val file = File.createTempFile("_eduStudio_", "tempPhoto", cacheDir)
                            val stream = FileOutputStream(file)
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            stream.flush();
                            stream.close()
                            url = "https://$host/media/${file.name}"
                            Log.i(tag, "url: " + url)
                            Log.i(tag, "absoluteFile: " + file.absoluteFile.toString())
                        } catch (e: IOException) {
                            Log.d(tag, "Failed copying the image to the cache")
                            e.printStackTrace();
                            return
                        }
                        try {
                            // The page receives the parsed name and extension together with the
                            // cache URL; if getDataPath returned null, both are empty.
                            myWebView.loadUrl("javascript:document.callbackFromAndroidMedia(\"image_picked_android\", {\"name\":\"" + fileName + "\", \"extension\": \"" + fileExtension + "\", \"url\": \"" + url + "\" });");
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace();
                        }
                    } ?: Log.i(tag, "Data is null")
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.v(tag, "onCreateView")
        // Inflates through data binding; the lifecycle owner lets the layout's LiveData
        // expressions update while the fragment is active.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_game, container, false
        )
        binding!!.lifecycleOwner = this
        return binding!!.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history in the bundle that onViewCreated passes to restoreState.
        myWebView.saveState(outState)
    }

    override fun onDestroyView() {
        // Removes the bridge and cancels the timer. Resetting timerRunning makes the next
        // scheduleRetry create a fresh Timer instead of using the cancelled one.
        myWebView.removeJavascriptInterface("Android")
        retryTimer.cancel()
        timerRunning = false
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Log.i(tag,"onRequestPermissionResult")
        // When every result is granted, the page is reloaded so it asks again and the WebView
        // request is granted. An empty results array, as from a cancelled dialog, also counts as
        // all granted and reloads.
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            myWebView.reload()
        } else {
            Log.i(tag,"permission denied")
            when (requestCode) {
                // Only recordAudioRequestCode notifies the page of a denial; other codes,
                // including 111 to 114, are just logged.
                recordAudioRequestCode -> { JsCommunication.instance.recordAudioError() }
            }
        }
    }

    /**
     * Returning true consumes every touch event, so the view it is set on does no touch handling
     * of its own; the lint suppression covers the missing performClick call.
     */
    class TouchBlocker : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Consume every touch event
            return true
        }
    }
}
