/*
 * Hosts the app's main screen: it builds a MainViewModel with the application's billing
 * repository, shows the view model's message resource ids as snackbars and ties a billing observer
 * to the activity lifecycle. After setup, a main-thread Handler loop calls refreshUi immediately
 * and then about once a second, and onResume calls it again. The window hides the soft keyboard
 * and enables hardware acceleration before the data-bound layout is set. The activity also
 * implements the AdvancedWebView listener, with empty callbacks.
 */
package com.brarenor.football.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.brarenor.football.BaseActivity
import com.brarenor.football.MainApplication
import com.brarenor.football.MainViewModel
import com.brarenor.football.R
import com.brarenor.football.binding.NavHostLayoutBinding
import im.delight.android.webview.AdvancedWebView

private const val TAG = "MainActivity"
class MainActivity : BaseActivity(),
    AdvancedWebView.Listener {
    /**
     * Assigned in onCreate through a factory, so it must not be read before onCreate has run.
     */
    private lateinit var viewModel: MainViewModel

    /**
     * The binding for the activity
     */
    private lateinit var binding: NavHostLayoutBinding

    /**
     * Width of the display as a percentage of a 1125 px reference width
     */
    fun getDisplayWidthPercent(): Int {
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = windowManager.defaultDisplay
        // The width is divided by 1125 and scaled, then truncated toward zero: a 720 px display
        // gives 0.64 × 100 = 64, and a 1125 px display gives 100.
        return ((display.getWidth().toDouble() / 1125) * 100.0).toInt()
    }

    override fun onCreate(
            savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)

        Log.v(TAG, "onCreate")

        // The factory supplies the billing repository from the application's container, so the
        // application object must be a MainApplication or this cast throws.
        val factory = MainViewModel.Factory(
                (application as MainApplication).appContainer.billingRepository
        )
        viewModel = ViewModelProvider(this, factory).get(MainViewModel::class.java)

        // Each emitted string resource id becomes a short Snackbar on binding.container, so
        // binding has to be set before a message arrives.
        viewModel.messages.observe(this, object : Observer<Int> {
            override fun onChanged(resId: Int?) {
                Snackbar.make(binding.container, getString(resId!!), Snackbar.LENGTH_SHORT).show()
            }
        })

        // Registering the billing observer on this lifecycle lets it follow the activity's
        // lifecycle events.
        lifecycle.addObserver(viewModel.billingLifecycleObserver)

        // Warns when no public key has been configured
        if ("YOUR_ENCODED_PUBLIC_KEY" == "null" && supportFragmentManager.findFragmentByTag("PublicKeyNotSetDialog") == null) {
            PublicKeyNotSetDialog().show(supportFragmentManager, "PublicKeyNotSetDialog")
        }

        refreshUi()

        // The handler uses the main looper, so every queued refreshUi call runs on the UI thread.
        val mHandler: Handler = Handler(Looper.getMainLooper())
        // Re-applies the UI state once a second
        class MyRunnable : Runnable {
            override fun run() {
                // This check ends the loop once the activity is destroyed, because the runnable is
                // not reposted after returning here.
                if (isDestroyed) return
                refreshUi()
                // Reposting itself keeps the refresh running about every 1000 ms on the main
                // thread until the activity is destroyed.
                mHandler.postDelayed(this, 1000L)
            }
        }

        // The first run is queued without delay, and each run then schedules the next.
        mHandler.post(MyRunnable())
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )

        // The layout is inflated and bound here, after the view model and refresh loop are set up.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
    }

    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    /**
     * The method only logs and passes the result on to the superclass.
     */
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        Log.i(
                TAG,
                "onActivityResult called"
        )

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * This and the other web view callbacks have empty bodies, so those page events cause no
     * action here.
     */
    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {

    }

    override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {

    }

    override fun onPageFinished(url: String?) {

    }

    override fun onExternalPageRequest(url: String?) {

    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {

    }


    /**
     * The dialog is shown under the tag that onCreate checks for, which stops a second copy from
     * stacking. Its OK button has an empty handler, so pressing it only dismisses the dialog.
     */
    class PublicKeyNotSetDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireContext()).apply {
                setTitle(R.string.alert_error_title_encoded_public_key_not_set)
                setMessage(R.string.alert_error_message_encoded_public_key_not_set)
                setPositiveButton(getString(android.R.string.ok)) { _, _ -> }
            }.create()
        }
    }
}
