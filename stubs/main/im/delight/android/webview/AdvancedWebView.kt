/*
 * Stand-in for the AdvancedWebView library (im.delight.android.webview), which no registry here
 * serves: a WebView with a Listener of page events, written from what this app calls and nothing
 * more. The WebViewClient that the app sets still gets every call; the listener is told of page
 * started, finished, error and download events besides.
 */
package im.delight.android.webview

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.util.AttributeSet
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

open class AdvancedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(
            url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long,
            contentDisposition: String?, userAgent: String?
        )
        fun onExternalPageRequest(url: String?)
    }

    private var pageListener: Listener? = null
    private var appClient = WebViewClient()

    init {
        super.setWebViewClient(ForwardingClient())
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            pageListener?.onDownloadRequested(
                url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType,
                contentLength, contentDisposition, userAgent
            )
        }
    }

    fun setListener(listener: Listener?) {
        pageListener = listener
    }

    /**
     * Calls that ForwardingClient does not override, such as onLoadResource, never reach this
     * client in this stub, unlike the library, whose own client passes those on as well.
     */
    override fun setWebViewClient(client: WebViewClient) {
        appClient = client
    }

    /** Reports the page events to the listener and hands every call on to the app's client. */
    private inner class ForwardingClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            pageListener?.onPageStarted(url, favicon)
            appClient.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            pageListener?.onPageFinished(url)
            appClient.onPageFinished(view, url)
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            pageListener?.onPageError(errorCode, description, failingUrl)
            @Suppress("DEPRECATION")
            appClient.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                pageListener?.onPageError(error.errorCode, error.description?.toString(), request.url.toString())
            }
            appClient.onReceivedError(view, request, error)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) =
            appClient.onReceivedSslError(view, handler, error)

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            appClient.shouldInterceptRequest(view, request)

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? =
            appClient.shouldInterceptRequest(view, url)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            appClient.shouldOverrideUrlLoading(view, request)

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            appClient.shouldOverrideUrlLoading(view, url)
    }
}
