package com.braleto.meditorium.databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import com.braleto.meditorium.BR

/**
 * What the data binding compiler generates for each layout, written by hand: a binding with one
 * variable, `item`, that [bind] shows in the layout's views.
 */
abstract class SimpleBinding<T>(root: View) : ViewDataBinding(null as Any?, root, 0) {

    var item: T? = null
    private var dirty = true

    init {
        setRootTag(root)
    }

    /**
     * Nothing observable is bound, so field changes never request a rebind.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty

    @Suppress("UNCHECKED_CAST")
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Only BR.item is accepted; false tells the caller the id is unknown.
        if (variableId != BR.item) return false
        item = value as T?
        invalidateAll()
        return true
    }

    override fun executeBindings() {
        dirty = false
        // A null item leaves the views as they were.
        item?.let { bind(it) }
    }

    protected open fun bind(item: T) = Unit
}
