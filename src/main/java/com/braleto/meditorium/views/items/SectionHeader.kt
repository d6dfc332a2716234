package com.braleto.meditorium.views.items

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan

/** A section's header; [boldSection] is shown bold where it stands in the subtitle. */
data class SectionHeader(val title: String, val subtitle: String, val boldSection: String) {
    val styledSubtitle: CharSequence
        get() = SpannableString(subtitle).apply {
            // Only the first match is bolded. An empty boldSection would match at 0, so it is
            // skipped. For example, "single" in "Buy single chapters." is bold from 4 to 10.
            val start = subtitle.indexOf(boldSection)
            if (boldSection.isNotEmpty() && start >= 0) {
                setSpan(StyleSpan(Typeface.BOLD), start, start + boldSection.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
}
