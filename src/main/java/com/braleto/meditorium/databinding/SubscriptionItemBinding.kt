/*
 * Binding for a subscription row, showing the product name and the formatted price of the first
 * pricing phase of the first offer, which may be empty.
 */
package com.braleto.meditorium.databinding

import android.view.View
import android.widget.TextView
import com.braleto.meditorium.R
import com.braleto.meditorium.views.items.SubscriptionItem

class SubscriptionItemBinding(root: View) : SimpleBinding<SubscriptionItem>(root) {
    val title: TextView = root.findViewById(R.id.title)!!
    val price: TextView = root.findViewById(R.id.price)!!

    override fun bind(item: SubscriptionItem) {
        title.text = item.productDetails.name
        price.text = item.price
    }
}
