/*
 * Looks up fragment_game's five views once at construction and keeps the fragment and view model
 * as plain fields; every ViewDataBinding hook is a no-op, so the binding never updates the views
 * itself.
 */
package com.brarenor.football.binding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.databinding.ViewDataBinding
import com.brarenor.football.GameViewModel
import com.brarenor.football.R
import com.brarenor.football.ui.GameFragment
import im.delight.android.webview.AdvancedWebView

/**
 * Binding of layout fragment_game, written by hand: there is no data-binding compiler here.
 * The layout binds no expressions, so the variables are only held.
 */
class GameFragmentBinding(bindingComponent: Any?, root: View) : ViewDataBinding(bindingComponent, root, 0) {
    /**
     * These lookups run in the constructor, and a missing id throws there, since the fields are
     * not nullable.
     */
    val imageView2: ImageView = root.findViewById(R.id.imageView2)
    val playButton: Button = root.findViewById(R.id.playButton)
    val webview: AdvancedWebView = root.findViewById(R.id.webview)
    val editText: EditText = root.findViewById(R.id.editText)
    val customViewContainer: FrameLayout = root.findViewById(R.id.customViewContainer)
    var viewModel: GameViewModel? = null
    var fragment: GameFragment? = null

    /**
     * Returning false reports no observed field changes and accepts no variables, so nothing is
     * ever rebound.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}
