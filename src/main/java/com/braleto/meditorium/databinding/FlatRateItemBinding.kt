/*
 * Binding for the flat rate row, showing the product name and one-time price; a row built without
 * product details shows the flat_rate_title string and an empty price.
 */
package com.braleto.meditorium.databinding

import android.view.View
import android.widget.TextView
import com.braleto.meditorium.R
import com.braleto.meditorium.views.items.FlatRateItem

class FlatRateItemBinding(root: View) : SimpleBinding<FlatRateItem>(root) {
    val title: TextView = root.findViewById(R.id.title)!!
    val price: TextView = root.findViewById(R.id.price)!!

    override fun bind(item: FlatRateItem) {
        title.text = item.details?.name ?: root.context.getString(R.string.flat_rate_title)
        price.text = item.details?.oneTimePurchaseOfferDetails?.formattedPrice
    }
}
