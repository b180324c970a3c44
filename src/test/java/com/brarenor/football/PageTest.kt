/*
 * Drives the game page screen under Robolectric by firing the WebView client and chrome client
 * callbacks by hand, because Robolectric's WebView loads no page, and then checks which views are
 * shown. The retry state can be reached four ways: a host-lookup error, an error-like title, no
 * network when the page starts, or a page that does not finish in time. In that state the RETRY
 * button and imageView2 show and the WebView is hidden. Other tests cover recreation, back
 * navigation, which links stay in the WebView, the bridge's link checks, media served from the
 * cache directory, camera permission for the page and full-screen video.
 */
package com.brarenor.football

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Needed for the String-based onReceivedError, shouldOverrideUrlLoading and shouldInterceptRequest
 * overloads called below.
 */
@Suppress("DEPRECATION")
class PageTest : AppTest() {
    /**
     * These are getters, so each use reads the client currently set on webView; the chrome client
     * comes from the shadow, which records what was set.
     */
    private val client get() = webView.webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    private val playButton get() = activity.findViewById<Button>(R.id.playButton)

    /**
     * Runs pending work first, then checks the whole retry state, button text included, so every
     * caller proves the same screen.
     */
    private fun assertRetryShown() {
        idle()
        assertTrue(visible(R.id.playButton))
        assertEquals("RETRY", playButton.text)
        assertTrue(visible(R.id.imageView2))
        assertFalse(visible(R.id.webview))
    }

    @Test
    fun startLoadsTheGameHiddenAndShowsItWhenFinished() {
        // Starting the activity has already loaded the game URL and nothing else, and the WebView
        // stays hidden until the page reports that it has finished.
        assertEquals(listOf(GAME_URL), loaded())
        assertFalse(visible(R.id.webview))
        // Start and finish are fired in the order a real page gives them, since nothing is fetched
        // here.
        client.onPageStarted(webView, GAME_URL, null)
        client.onPageFinished(webView, GAME_URL)
        idle()
        // After finish, the page and editText show, and imageView2 and the play button hide.
        assertTrue(visible(R.id.webview))
        assertTrue(visible(R.id.editText))
        assertFalse(visible(R.id.imageView2))
        assertFalse(visible(R.id.playButton))
    }

    @Test
    fun aRecreatedActivityKeepsTheGamePage() {
        // The history entry gives the WebView a current URL; after recreation, the new activity's
        // WebView must be on that same URL.
        shadowOf(webView).pushEntryToHistory(GAME_URL)
        controller.recreate()
        assertEquals(GAME_URL, controller.get().findViewById<WebView>(R.id.webview).url)
    }

    @Test
    fun onlyAHostLookupErrorShowsRetryAndRetryReloads() {
        // A timeout is ignored; only ERROR_HOST_LOOKUP turns the screen to retry.
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", GAME_URL)
        idle()
        assertFalse(visible(R.id.playButton))
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", GAME_URL)
        assertRetryShown()
        // The result is dropped; the assertion below counts on the next call listing only the
        // loads made from here on.
        loaded()
        // The retry click must reload the game URL exactly once and leave the button disabled.
        playButton.performClick()
        assertEquals(listOf(GAME_URL), loaded())
        assertFalse(playButton.isEnabled)
    }

    @Test
    fun errorTitlesShowRetryOtherTitlesNameTheWindow() {
        // A plain title becomes the window's accessibility title and leaves the page showing; "404
        // Not Found" is taken as an error page.
        chrome.onReceivedTitle(webView, "Football")
        idle()
        assertEquals("Football", activity.window.attributes.accessibilityTitle)
        assertFalse(visible(R.id.playButton))
        chrome.onReceivedTitle(webView, "404 Not Found")
        assertRetryShown()
    }

    @Test
    fun noNetworkAtPageStartShowsRetry() {
        // With the default network inactive, retry appears as soon as the page starts, without
        // waiting for any error.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        client.onPageStarted(webView, GAME_URL, null)
        assertRetryShown()
    }

    @Test
    fun aPageThatDoesNotFinishWithinFiveSecondsShowsRetry() {
        client.onPageStarted(webView, GAME_URL, null)
        idle()
        assertFalse(visible(R.id.playButton))
        // Six real seconds pass, one more than the limit, so this test takes at least that long.
        Thread.sleep(6000)
        assertRetryShown()
    }

    @Test
    fun backGoesBackInTheWebViewHistory() {
        shadowOf(webView).pushEntryToHistory(GAME_URL)
        shadowOf(webView).pushEntryToHistory("https://www.language-games.example/next")
        // With two history entries, back steps to the earlier page instead of leaving the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(GAME_URL, webView.url)
    }

    @Test
    fun gamePagesStayOtherLinksOpenOutside() {
        // A page on the game's host returns false and stays in the WebView; another host returns
        // true and is handed to an ACTION_VIEW Intent with that URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.language-games.example/a/FootballApplicationActivity.php"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.org/"), started.data)
    }

    @Test
    fun bridgeOpensOnlyWebLinksAndTheSubscriptionsPage() {
        // The javascript: and relative links start nothing, while the upper-case HTTPS one is
        // accepted, so the scheme check ignores case and exactly one activity starts.
        bridge.openExternalWebPage("javascript:alert(1)")
        bridge.openExternalWebPage("relative/page")
        bridge.openExternalWebPage("HTTPS://example.org/a")
        idle()
        assertEquals(Uri.parse("HTTPS://example.org/a"), shadowOf(activity).nextStartedActivity.data)
        assertNull(shadowOf(activity).nextStartedActivity)
        bridge.openSubscriptionsPage()
        idle()
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.educandy.studio",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun mediaFilesInTheCacheAreServedToThePage() {
        // A request for /media/clip.txt on the game's host is answered from
        // cacheDir/media/clip.txt; the same path on another host gets null, so the WebView fetches
        // it itself.
        File(activity.cacheDir, "media/clip.txt").writeText("sound")
        val answer = client.shouldInterceptRequest(webView, "https://www.language-games.example/media/clip.txt")
        assertEquals("sound", answer!!.data.reader().readText())
        assertNull(client.shouldInterceptRequest(webView, "https://example.org/media/clip.txt"))
    }

    @Test
    fun pagePermissionRequestsAreGrantedWhenHeldElseAsked() {
        var granted = false
        // deny does nothing, so granted stays false unless grant is called.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(GAME_URL)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = true }
            override fun deny() {}
        }
        // Without CAMERA held, a video capture request is not granted and the app asks for CAMERA
        // instead; once the permission is held, the same request is granted at once, without idle.
        chrome.onPermissionRequest(request)
        idle()
        assertFalse(granted)
        assertEquals(listOf(Manifest.permission.CAMERA), askedPermissions())
        grant(Manifest.permission.CAMERA)
        chrome.onPermissionRequest(request)
        assertTrue(granted)
    }

    @Test
    fun fullScreenCustomViewShowsAndHides() {
        val video = View(activity)
        var hidden = false
        // Showing puts the view in customViewContainer and hides the WebView; hiding calls the
        // callback, brings the WebView back and detaches the view from its parent.
        chrome.onShowCustomView(video, object : WebChromeClient.CustomViewCallback {
            override fun onCustomViewHidden() { hidden = true }
        })
        assertTrue(visible(R.id.customViewContainer))
        assertFalse(visible(R.id.webview))
        chrome.onHideCustomView()
        assertTrue(hidden)
        assertTrue(visible(R.id.webview))
        assertNull(video.parent)
    }
}
