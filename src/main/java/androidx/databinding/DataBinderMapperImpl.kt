/*
 * Maps a layout resource id to the binding that wraps its inflated view, so data binding lookups
 * for the five store layouts return a SimpleBinding subclass. Any other layout gets null, and
 * BR.item is the only variable id that has a name.
 */
package androidx.databinding

import android.view.View
import com.braleto.meditorium.BR
import com.braleto.meditorium.R
import com.braleto.meditorium.databinding.ChapterStoreItemBinding
import com.braleto.meditorium.databinding.FlatRateItemBinding
import com.braleto.meditorium.databinding.FragmentStoreBinding
import com.braleto.meditorium.databinding.SectionHeaderBinding
import com.braleto.meditorium.databinding.SubscriptionItemBinding

/** Written by hand in place of the data binding compiler's mapper. */
class DataBinderMapperImpl : DataBinderMapper() {

    /**
     * Each branch builds its binding on the given view; the component argument is not used.
     */
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.fragment_store -> FragmentStoreBinding(view)
            R.layout.section_header -> SectionHeaderBinding(view)
            R.layout.subscription_item -> SubscriptionItemBinding(view)
            R.layout.flat_rate_item -> FlatRateItemBinding(view)
            R.layout.chapter_store_item -> ChapterStoreItemBinding(view)
            else -> null
        }

    /**
     * Only one-view layouts are supported: a single view goes to the overload above, and any other
     * array size gets null.
     */
    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? =
        if (views.size == 1) getDataBinder(component, views[0], layoutId) else null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(id: Int) = if (id == BR.item) "item" else null
}
