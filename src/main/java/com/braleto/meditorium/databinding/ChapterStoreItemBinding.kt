/*
 * Binding for one chapter row: it finds the title, size and price views once and copies the item's
 * strings into them, so a null price leaves that view empty.
 */
package com.braleto.meditorium.databinding

import android.view.View
import android.widget.TextView
import com.braleto.meditorium.R
import com.braleto.meditorium.views.items.ChapterStoreItem

class ChapterStoreItemBinding(root: View) : SimpleBinding<ChapterStoreItem>(root) {
    val title: TextView = root.findViewById(R.id.title)!!
    val size: TextView = root.findViewById(R.id.size)!!
    val price: TextView = root.findViewById(R.id.price)!!

    override fun bind(item: ChapterStoreItem) {
        title.text = item.title
        size.text = item.size
        price.text = item.price
    }
}
