/*
 * Tells DiffUtil how the store rows changed: two rows are the same item when their class and key
 * match, and their contents match when they are equal.
 */
package com.braleto.meditorium.util

import androidx.recyclerview.widget.DiffUtil
import com.braleto.meditorium.views.items.FlatRateItem
import com.braleto.meditorium.views.items.ProductItem
import com.braleto.meditorium.views.items.SectionHeader

/**
 * The constructor takes the new list first, the reverse of the old-then-new order of the
 * callbacks.
 */
class StoreItemDiffCallback(private val newList: List<Any>, private val oldList: List<Any>) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        return oldItem.javaClass == newItem.javaClass && key(oldItem) == key(newItem)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]

    /**
     * FlatRateItem must be tested before ProductItem because its productDetails getter fails when
     * details is null; the key is then null.
     */
    private fun key(item: Any): Any? = when (item) {
        is SectionHeader -> item.title
        is FlatRateItem -> item.details?.productId
        is ProductItem -> item.productDetails.productId
        else -> item
    }
}
