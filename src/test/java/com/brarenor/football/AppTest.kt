/*
 * Shared Robolectric base: before each test it builds and starts MainActivity, finds the web view
 * and the JavaScript bridge registered as Android, and clears recorded page loads; after each test
 * it resets process-wide state by reflection. Its helpers advance the main looper, read and drain
 * recorded loads, and read or answer permission requests and activities started for a result.
 */
package com.brarenor.football

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.brarenor.football.billing.BillingDataSource
import com.brarenor.football.stubs.RecordingWebView
import com.brarenor.football.ui.MainActivity
import im.delight.android.webview.AdvancedWebView
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Address that tests pass to onPageFinished when the game page must count as loaded.
 */
const val GAME_URL = "https://www.language-games.example/secure/students/football/html5/bin/FootballApplication.php?store=Android"

/** Launches the app as a phone would and finds the bridge that the game fragment registered. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var webView: AdvancedWebView
    lateinit var bridge: JsCommunication

    /**
     * The billing data source, the catalogue and the FileProvider's folders outlive an app: the next
     * app, with its own data folder, starts them anew.
     */
    @After
    fun forgetWhatOutlivesTheApp() {
        // Nulling the private singleton makes the next app build a new data source; FileProvider
        // caches its folders per authority, so the cache is emptied too.
        BillingDataSource::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        BillingRepository.inAppProductIds.clear()
        BillingRepository.subscriptionIds.clear()
        BillingRepository.fixedProductIds.clear()
    }

    @Before
    fun launch() {
        RecordingWebView.loaded.clear()
        // setup() runs create, start, resume and visible, so the fragment, web view and bridge
        // exist afterwards.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        webView = activity.findViewById(R.id.webview)
        bridge = shadowOf(webView).getJavascriptInterface("Android") as JsCommunication
    }

    /**
     * The main looper is paused, so queued and delayed tasks run only here, e.g. 500 runs whatever
     * is due within half a second.
     */
    fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Returns and clears, so each call sees only the loads since the previous one.
     */
    fun loaded(): List<String> = RecordingWebView.loaded.toList().also { RecordingWebView.loaded.clear() }

    /** The permissions that the app asked the user for since the last call, or null. */
    fun askedPermissions(): List<String>? = generateSequence { shadowOf(activity).nextStartedActivity }
        .lastOrNull { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        ?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList()

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** The oldest activity that the app started for a result and that is not answered yet. */
    fun requested(): Intent = shadowOf(activity).nextStartedActivityForResult.intent

    /**
     * Delivers the result to the activity, then idles so the work it posts runs.
     */
    fun answer(request: Intent, resultCode: Int, data: Intent? = null) {
        shadowOf(activity).receiveResult(request, resultCode, data)
        idle()
    }
}
