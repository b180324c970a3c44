/*
 * Activity base whose one method hides the status and navigation bars and lays content out beneath
 * them.
 */
package com.brarenor.football

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's activities: keeps the game in full screen.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Puts the window back into full screen with the system bars hidden. Android shows the bars
     * again when the user swipes them in, so this is re-applied regularly.
     */
    fun refreshUi() {
        // The LAYOUT flags keep the content laid out as if the bars were hidden, so it does not
        // jump when they appear, and IMMERSIVE_STICKY makes swiped-in bars show only briefly.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
