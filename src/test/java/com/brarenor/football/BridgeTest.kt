/*
 * Tests of the JavaScript bridge: the camera, gallery and audio pickers ask for their permission
 * first, then send the page a javascript: callback naming a file saved in the cache's media
 * folder. Results come in through AppTest's answer, and loaded() captures the javascript URLs the
 * web view ran. Further tests cover the audio-recording permissions, the text field and keyboard,
 * the in-app review and the ping logs.
 */
package com.brarenor.football

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.FileProvider
import com.brarenor.football.stubs.PhoneMedia
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class BridgeTest : AppTest() {
    /**
     * The bridge saves media for the page here; urlOf resolves a callback's file name in this
     * folder.
     */
    private val mediaDir get() = File(activity.cacheDir, "media")
    private val keyboard get() = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)

    /** A file of the phone's gallery, as a content:// item with a _data column. */
    private fun galleryItem(name: String, bytes: ByteArray): Intent {
        // Registers the gallery provider, and the file's absolute path follows the authority in
        // the item's uri.
        Robolectric.setupContentProvider(PhoneMedia::class.java, "phone.media")
        val file = File(activity.filesDir, name).apply { writeBytes(bytes) }
        return Intent().setData(Uri.parse("content://phone.media" + file.path))
    }

    @Before
    fun pageLoaded() {
        // Drains the loads made during launch, so each test sees only its own.
        loaded()
    }

    /** Calls the bridge without the permission, which it must ask for, then again with it held. */
    private fun withPermission(permission: String, call: () -> Unit) {
        // The first call must ask for exactly this permission; askedPermissions also drains the
        // activities started so far.
        call()
        assertEquals(listOf(permission), askedPermissions())
        grant(permission)
        call()
    }

    /**
     * Takes what follows the media prefix in the callback's url field and resolves it in mediaDir.
     */
    private fun urlOf(callback: String) = Regex("\"url\": \"https://www.language-games.example/media/([^\"]+)\"")
        .find(callback)!!.groupValues[1].let { File(mediaDir, it) }

    @Test
    fun takePhotoAsksForTheCameraThenHandsTheCapturedPhotoToThePage() {
        // Registers a camera app so that the capture intent resolves.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera"; name = "Camera" }
            })
        withPermission(Manifest.permission.CAMERA) { bridge.takePhoto() }
        // A cancelled capture sends nothing to the page.
        answer(requested(), Activity.RESULT_CANCELED)
        assertEquals(emptyList<String>(), loaded())
        bridge.takePhoto()
        val request = requested()
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo goes to a FileProvider uri, and the callback's file must hold exactly the
        // three bytes written there.
        assertEquals("com.educandy.studio.fileprovider", output.authority)
        activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        answer(request, Activity.RESULT_OK)
        val callback = loaded().single { it.contains("image_captured_android") }
        assertEquals(3, urlOf(callback).length())
    }

    @Test
    fun choosePhotoAsksForStorageThenSavesThePickedPhotoAsJpeg() {
        withPermission(Manifest.permission.READ_EXTERNAL_STORAGE) { bridge.choosePhoto() }
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // my.goal.png is split at its last dot into name my.goal and extension png; the saved copy
        // starts with the JPEG start marker 0xFF 0xD8, read as bytes -1 and -40.
        answer(requested().also { assertEquals(Intent.ACTION_PICK, it.action) }, Activity.RESULT_OK,
            galleryItem("my.goal.png", png))
        val callback = loaded().single()
        assertTrue(callback, callback.startsWith(
            "javascript:document.callbackFromAndroidMedia(\"image_picked_android\", {\"name\":\"my.goal\", \"extension\": \"png\""))
        val saved = urlOf(callback).readBytes()
        assertEquals(listOf<Byte>(-1, -40), saved.take(2))
        // A provider without a _data column leaves name and extension empty; the photo is still saved.
        bridge.choosePhoto()
        // A FileProvider uri offers no _data column.
        val shared = File(mediaDir, "shared.png").apply { writeBytes(png) }
        answer(requested(), Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(activity, "com.educandy.studio.fileprovider", shared)))
        assertTrue(loaded().single().contains("image_picked_android\", {\"name\":\"\", \"extension\": \"\""))
    }

    @Test
    fun chooseAudioAsksForStorageThenKeepsABase64CopyOfThePickedSound() {
        withPermission(Manifest.permission.READ_EXTERNAL_STORAGE) { bridge.chooseAudio() }
        answer(requested().also { assertEquals("audio/*", it.type) }, Activity.RESULT_OK,
            galleryItem("song.mp3", "sound".toByteArray()))
        val callback = loaded().single()
        assertTrue(callback.contains("\"sound_picked_android\""))
        assertEquals("sound", String(Base64.decode(urlOf(callback).readText(), Base64.DEFAULT)))
    }

    @Test
    fun recordAudioAsksForPermissionsAndARefusalTellsThePage() {
        bridge.recordAudio()
        val request = requested()
        // Both permissions are asked for in one request; answering both as denied must make the
        // page get sendRecordingErrorAndroid.
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS), names.toList())
        answer(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(2) { PackageManager.PERMISSION_DENIED }))
        assertEquals(listOf("javascript:sendRecordingErrorAndroid();"), loaded())
        grant(*names)
        // With both granted, recording starts and the page is told once the looper runs.
        bridge.recordAudio()
        idle()
        assertEquals(listOf("javascript:startRecordingAndroid();"), loaded())
    }

    @Test
    fun setTextFieldFocusFillsTheFieldAndDeselectHidesTheKeyboard() {
        val field = activity.findViewById<EditText>(R.id.editText)
        // Reports the game page as finished before the text field is used.
        webView.webViewClient.onPageFinished(webView, GAME_URL)
        // The text is copied into the field, focus and the keyboard follow, and the page gets it
        // back with its quotes escaped.
        bridge.setTextFieldFocus("say \"hi\"")
        idle()
        assertEquals("say \"hi\"", field.text.toString())
        assertTrue(field.hasFocus())
        assertTrue(keyboard.isSoftInputVisible)
        assertEquals(listOf("javascript:callbackFromAndroid(\"SetTextEvent\", \"say \\\"hi\\\"\" );"), loaded())
        // DESELECT keeps the text and hides the keyboard.
        bridge.setTextFieldFocus("DESELECT")
        idle()
        assertEquals("say \"hi\"", field.text.toString())
        assertTrue(!keyboard.isSoftInputVisible)
    }

    @Test
    fun leaveReviewRunsTheInAppReviewFlow() {
        // The review flow's success and its end are logged under the GameFragment tag.
        bridge.leaveReview()
        idle()
        val logs = ShadowLog.getLogsForTag("GameFragment").map { it.msg }
        assertTrue(logs.contains("Task successful: true"))
        assertTrue(logs.contains("Finished"))
    }

    @Test
    fun pingsWriteLogLines() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // pingFromApp prints to standard output, so System.out is swapped for a buffer and
        // restored in finally.
        System.setOut(PrintStream(out, true))
        try {
            bridge.pingFromApp()
        } finally {
            System.setOut(console)
        }
        assertEquals("HTML >> Android App >> hello", out.toString().trim())
        // pingStore writes to the Android log instead, under the JSCommunication tag.
        bridge.pingStore()
        assertTrue(ShadowLog.getLogsForTag("JSCommunication").any { it.msg == "Android pinged" })
    }
}
