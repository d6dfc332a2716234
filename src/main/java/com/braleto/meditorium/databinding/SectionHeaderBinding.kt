/*
 * Binding for a section header row; the subtitle gets the styled text, in which the header's bold
 * section is already set in bold.
 */
package com.braleto.meditorium.databinding

import android.view.View
import android.widget.TextView
import com.braleto.meditorium.R
import com.braleto.meditorium.views.items.SectionHeader

class SectionHeaderBinding(root: View) : SimpleBinding<SectionHeader>(root) {
    val title: TextView = root.findViewById(R.id.title)!!
    val subtitle: TextView = root.findViewById(R.id.subtitle)!!

    override fun bind(item: SectionHeader) {
        title.text = item.title
        subtitle.text = item.styledSubtitle
    }
}
