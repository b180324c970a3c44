/*
 * Binding of the activity layout that only exposes its container frame; every binding hook does
 * nothing.
 */
package com.brarenor.football.binding

import android.view.View
import android.widget.FrameLayout
import androidx.databinding.ViewDataBinding
import com.brarenor.football.R

/**
 * Binding of layout activity_main, written by hand: there is no data-binding compiler here.
 */
class NavHostLayoutBinding(bindingComponent: Any?, root: View) : ViewDataBinding(bindingComponent, root, 0) {
    /**
     * Looked up at construction; a root without this id throws there.
     */
    val container: FrameLayout = root.findViewById(R.id.container)

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}
