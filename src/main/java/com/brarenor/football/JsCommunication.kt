/*
 * Exposes native Android features to script running in a WebView: billing queries and purchases
 * through BillingRepository, opening external pages, the camera, photo and audio pickers, audio
 * recording and the soft keyboard. One shared instance is reached through instance, and attach
 * must run before any bridge method, because every method goes through the lateinit activity,
 * fragment, repository and webView references that attach stores. Features that need a runtime
 * permission first check it; if it is missing they only ask the fragment for it, and they start an
 * intent or call back into the page only when it is already granted. Replies reach the page as
 * javascript: URLs loaded on the WebView, and text typed into the native edit field is pushed back
 * to the page by EditTextWatcher.
 */
package com.brarenor.football

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.android.billingclient.api.Purchase
import com.brarenor.football.ui.GameFragment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class JsCommunication private constructor() {
    private val tag: String = "JSCommunication"
    /**
     * These references stay unset until attach runs, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: BillingRepository
    lateinit var activity: Activity
    lateinit var fragment: GameFragment
    lateinit var webView: WebView
    lateinit var textField: TextView
    /**
     * Each request code is passed both to requestPermissions and to startActivityForResult, so one
     * feature's permission answer and its activity result reach the fragment with the same number.
     * The four values must stay distinct for the fragment to tell the features apart.
     */
    private val photoRequestCode = 1
    private val audioRequestCode = 2
    private val cameraRequestCode = 3
    private val recordAudioRequestCode = 4
    /**
     * This is read only when building the subscriptions page address, and the private setter means
     * no code outside this class can change it.
     */
    var packageName = "com.educandy.studio"
        private set
    var lastMessage: String? = null
    /**
     * The holder's object is built once; instance and attach both use this same object.
     */
    private object SingletonHolder {
        val jsCommunication: JsCommunication = JsCommunication()
    }
    companion object {
        val instance: JsCommunication by lazy { SingletonHolder.jsCommunication }
    }


    @JavascriptInterface
    fun pingFromApp() {
        println("HTML >> Android App >> hello")
    }

    @JavascriptInterface
    fun pingStore() {
        Log.i(tag,  "Android pinged")
    }

    @JavascriptInterface
    fun updateProductInfo() {
        repository.updateProductInfo()
    }

    @JavascriptInterface
    fun getPurchaesInfo() {
        repository.getPurchasesInfo()
    }

    /**
     * Each id is registered with false as the second argument, and a single product refresh
     * follows the loop. An empty array still triggers that refresh.
     */
    @JavascriptInterface
    fun addProductId(id_list: Array<String>) {
        for(id in id_list){
            println("Added ID: $id")
            repository.addProductId(id, false)
        }
        repository.updateProductInfo()
    }

    /**
     * If the repository holds no details for this id, the call ends after logging. No purchase
     * flow starts and the page gets no reply.
     */
    @JavascriptInterface
    fun PurchaseProduct(product_id: String) {
        val sku = repository.getProductInfo(product_id)
        Log.d(tag, if (sku == null) "Product details are null"
        else "Products details are not null")
        if (sku != null) {
            // The activity is passed because the purchase flow is launched on top of it.
            repository.makePurchase(activity, sku)
            Log.d(tag, "starting purchase flow for SkuDetail:\n $sku")
        }
    }

    @JavascriptInterface
    fun consumeProduct(productId: String) {
        println("3: $productId")
        repository.consumeProduct(productId)
    }

    @JavascriptInterface
    fun getProductIds(){
        val productIds = repository.getProductIds()
        productIds.forEach{
            println("Found product: $it")
        }
    }

    /**
     * Returns the product list to the calling script as a JSON string. Each runBlocking blocks the
     * bridge thread until the repository lookup finishes, and the three lookups run one after
     * another.
     */
    @JavascriptInterface
    fun getProductInfo(id_list: Array<String>): String {
        println("GameFragment: getProductInfo")

        println("Tracing all the IDs")
        for (i in id_list.indices) {
            println("id: ${id_list[i]}")
        }
        println("...done!")

        val productInfos = runBlocking { repository.getProductInfo(id_list) }
        val purchasesInfo: Map<String, Purchase> = runBlocking { repository.getPurchasesInfo() }
        // Passing true returns the subscription purchases; both maps are keyed by product sku.
        val subscriptionsInfo: Map<String, Purchase> = runBlocking { repository.getPurchasesInfo(true) }

        // Only title, price, status and purchase date are copied into the new objects sent to the
        // page.
        val modifiedInfo = mutableListOf<ProductInfo>()

        productInfos.forEach{ pInfo ->
            val modProductInfo = ProductInfo(pInfo.sku)

            modProductInfo.title = pInfo.title
            modProductInfo.price = pInfo.price

            // subscriptions are looked up among the subscription purchases, everything else among one-time purchases
            val purchase: Purchase? =
                if(pInfo.sku in BillingRepository.subscriptionIds){
                    subscriptionsInfo[pInfo.sku]
                } else {
                    purchasesInfo[pInfo.sku]
                }

            // The formatter only makes the purchase time readable in the log.
            val dateFormat = SimpleDateFormat("dd/M/yyyy hh:mm:ss")

            if(purchase != null) {
                Log.i(tag, "Found purchase for product ${pInfo.sku}")
                Log.i(tag, purchase.toString())
                Log.i(tag, "Is Autorenewing? ${purchase.isAutoRenewing}")
                Log.i(tag, "Date ${purchase.purchaseTime}")
                Log.i(tag, "Date (readable)${dateFormat.format(purchase.purchaseTime)}")
                if(pInfo.sku.startsWith("sub_") ||
                    BillingRepository.subscriptionIds.contains(pInfo.sku)){
                    if(purchase.isAutoRenewing){
                    }
                }
                // Status is set only when a matching purchase exists. Unpurchased products keep
                // ProductInfo's default status and get purchaseDate 0, which marks them as not
                // bought.
                modProductInfo.status = "PURCHASED"
                modProductInfo.purchaseDate = purchase.purchaseTime
            } else {
                modProductInfo.purchaseDate = 0
            }

            modifiedInfo.add(modProductInfo)


            println("${modifiedInfo.toString()}")
        }

        // The reply depends on List.toString giving "[a, b]" and on each ProductInfo printing
        // itself as JSON. Two products give {"r":[{…}, {…}]}, and no products give {"r":[]}.
        return "{\"r\":${modifiedInfo.toString()}}"
    }

    @JavascriptInterface
    fun openExternalWebPage(link: String){
        Log.i(tag, "JSCommunication: opening external link")

        val uri = Uri.parse(link)
        // A link without a scheme gives null here, so it fails the check below just like "file" or
        // "intent" links do.
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            Log.w(tag, "JSCommunication: not opening link with scheme $scheme")
            return
        }

        // Posting moves the launch onto the WebView's UI thread. CATEGORY_BROWSABLE limits the
        // handlers to apps that accept links from a browser.
        webView.post(object : Runnable {
            override fun run() {
                Log.i(tag, "runnable")
                val i = Intent(Intent.ACTION_VIEW, uri)
                i.addCategory(Intent.CATEGORY_BROWSABLE)
                activity.startActivity(i)
            }
        })
    }

    @JavascriptInterface
    fun openSubscriptionsPage(){
        Log.i(tag, "JSCommunication: opening Subscriptions Page")
        webView.post(object : Runnable {
            override fun run() {
                Log.i(tag, "runnable")
                // The package name is appended to the query as it is, without URL encoding.
                val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + packageName))
                activity.startActivity(i)
            }
        })
    }

    @JavascriptInterface
    fun leaveReview() {
        Log.i(tag, "leaveReview")
        fragment.leaveReview()
    }

    @JavascriptInterface
    fun takePhoto() {
        Log.i(tag,  "Take Photo")

        // When the camera permission is missing, this call only asks for it and ends. Nothing in
        // this method starts the camera after the user grants it.
        var permissionCheck =
            ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA)
        val permissions = mutableListOf<String>()

        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.CAMERA)
        }

        if (permissions.isNotEmpty()) {
            Log.i(tag,  "Asking for camera permission")

            permissions.forEach{
                Log.i(tag, it)
            }

            fragment.requestPermissions(
                permissions.toTypedArray(), this.cameraRequestCode
            )
        } else {
            Log.i(tag,  "Permissions already granted. Proceeding with Intent")

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // If no app can handle the capture intent, the method ends without any reply to the
            // page.
            if (takePictureIntent.resolveActivity(fragment.requireContext().packageManager) != null) {
                Log.i(tag, "Camera found")
                val cacheDir = fragment.requireContext().cacheDir
                val folder = File(cacheDir, "media")
                if (!folder.exists()) {
                    folder.mkdirs()
                }

                Log.i(tag, "Created directory")

                var mediaFile: File? = null

                try {
                    // The file name is "_photo_", then random digits, then "tempPhoto", with no
                    // image extension. The file lives in cacheDir/media, which is created on first
                    // use.
                    mediaFile = File.createTempFile(
                        "_photo_",
                        "tempPhoto",
                        folder
                    )
                } catch (ex: IOException) {
                    Log.e(tag, "Error creating temp file to store photo from camera")
                }

                Log.i(tag, "Created file")
                // If the temp file could not be created, no camera is launched and fileUrl keeps
                // its old value.
                if (mediaFile != null) {

                    // address under which the page will load the captured photo
                    val path = "https://${fragment.host}/media/${mediaFile.name}"

                    takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(fragment.requireContext(), "com.educandy.studio.fileprovider", mediaFile)
                    )


                    // The page address is stored on the fragment before the camera starts, so it
                    // is already set when the result comes back.
                    fragment.fileUrl = path

                    takePictureIntent.addFlags(0)
                    fragment.startActivityForResult(takePictureIntent, this.cameraRequestCode)


                }
            }
        }
    }

    @JavascriptInterface
    fun choosePhoto() {
        // Same permission-then-intent pattern as takePhoto: when permission is missing, this call
        // ends after the request. ACTION_PICK then opens a picker limited to images.
        var permissionCheck =
            ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissions = mutableListOf<String>()

        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (permissions.isNotEmpty()) {
            Log.i(tag,  "Asking for storage permission")

            permissions.forEach{
                Log.i(tag, it)
            }

            fragment.requestPermissions(permissions.toTypedArray(), this.photoRequestCode)
        } else {
            val photoPickerIntent = Intent(Intent.ACTION_PICK).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = "image/*"
            }

            fragment.startActivityForResult(photoPickerIntent, this.photoRequestCode)
        }
    }

    @JavascriptInterface
    fun chooseAudio() {
        // The intent is built before the permission check, but it is launched only when storage
        // access is already granted.
        val audioPickerIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "audio/*"
        }

        var permissionCheck =
            ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissions = mutableListOf<String>()

        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (permissions.isNotEmpty()) {
            Log.i(tag,  "Asking for storage permission")

            permissions.forEach{
                Log.i(tag, it)
            }

            fragment.requestPermissions(permissions.toTypedArray(), this.audioRequestCode)
        } else {
            fragment.startActivityForResult(audioPickerIntent, this.audioRequestCode)

        }
    }

    @JavascriptInterface
    fun recordAudio(){
        Log.i(tag, "Android.recordAudio()")

        // Recording needs both permissions. Any missing ones are requested together under one
        // request code.
        var permissionCheckRecord =
            ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.RECORD_AUDIO)
        var permissionCheckSettings =
            ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS)


        val permissions = mutableListOf<String>()

        if(permissionCheckRecord != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if(permissionCheckSettings != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        }

        if (permissions.isNotEmpty()) {
            Log.i(tag,  "Requesting permissions for audio recording")

            permissions.forEach{
                Log.i(tag, it)
            }

            fragment.requestPermissions(permissions.toTypedArray(), this.recordAudioRequestCode)
        } else {
            // With both granted, the page's startRecordingAndroid function is called. loadUrl has
            // to run on the UI thread, so it is posted there.
            webView.post(object : Runnable {
                override fun run() {
                    webView.loadUrl("javascript:startRecordingAndroid();")
                }
            })
        }
    }

    @JavascriptInterface
    fun recordAudioError(){
        Log.i(tag, "Android.recordAudioError()")

        // This only passes the error on to the page's sendRecordingErrorAndroid function, on the
        // UI thread.
        webView.post(object : Runnable {
            override fun run() {
                webView.loadUrl("javascript:sendRecordingErrorAndroid();")
            }
        })
    }

    /**
     * The special value "DESELECT" hides the keyboard. Any other message becomes the field's text,
     * the cursor moves to the end and the keyboard is shown 200 ms later, after focus has been
     * requested.
     */
    @JavascriptInterface
    fun setTextFieldFocus(message: String){
        println("TEXTFIELD 3")
        println("Show Keyboard: $message")
        val editText: EditText = webView.rootView.findViewById(R.id.editText)

        if(message != "DESELECT"){
            activity.runOnUiThread {
                // Setting the text fires EditTextWatcher, so the page receives a SetTextEvent
                // echoing this message.
                editText.setText(message)
                editText.setSelection(editText.length())
                editText.requestFocus()
            }

            Handler().postDelayed({
                val imm: InputMethodManager =
                    activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager



                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
            }, 200)

            println("editText has focus: ${activity.currentFocus == editText}")
            println("${activity.currentFocus}")
        } else {
            // Hiding uses the field's window token after a 200 ms delay. The field's text is left
            // unchanged.
            editText.postDelayed({
                val imm: InputMethodManager =
                    activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                imm.hideSoftInputFromWindow(editText.windowToken, 0)
            }, 200)
        }
    }

    /**
     * Must run before any bridge call. It stores the five references, then configures the native
     * edit field found under the WebView's root view.
     */
    fun attach(
        argActivity: Activity,
        argFragment: GameFragment,
        argRepository: BillingRepository,
        argWebView: WebView,
        argTextField: TextView
    ){
        // the references are stored on the shared singleton instance
        SingletonHolder.jsCommunication.repository = argRepository
        SingletonHolder.jsCommunication.activity = argActivity
        SingletonHolder.jsCommunication.fragment = argFragment
        SingletonHolder.jsCommunication.webView = argWebView
        SingletonHolder.jsCommunication.textField = argTextField

        val editText: TextView = webView.rootView.findViewById(R.id.editText)

        // OR-ing the flags keeps the field's existing input type and turns off suggestions.
        editText.inputType =
            editText.inputType or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_VARIATION_FILTER

        // Each call adds a new watcher, so attaching twice to the same field sends every change to
        // the page twice.
        editText.addTextChangedListener(EditTextWatcher(editText))

    }


    // Forwards every change of the text field to the page's callbackFromAndroid handler
    inner class EditTextWatcher(myTextView: TextView) : TextWatcher {
        /**
         * As an inner class, the watcher uses the outer instance's webView when it reports
         * changes.
         */
        private var textView: TextView = myTextView
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        /**
         * JSONObject.quote escapes the text and wraps it in quotes. For example, He said "hi"
         * becomes callbackFromAndroid("SetTextEvent", "He said \"hi\"" ). A null text sends an
         * empty string instead.
         */
        override fun afterTextChanged(editable: Editable?) {
            println("TEXTFIELD 4")
            if (textView.text != null) {
                webView.loadUrl(
                    "javascript:callbackFromAndroid(\"SetTextEvent\", "
                            + JSONObject.quote(textView.text.toString())
                            + " );"
                )
            } else {
                webView.loadUrl("javascript:callbackFromAndroid(\"SetTextEvent\", \"\" );")
            }


        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    }

}
