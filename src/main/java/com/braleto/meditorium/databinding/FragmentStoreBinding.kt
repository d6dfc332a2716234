/*
 * Holds the store screen's views, each looked up once by id: the free-space line, the product
 * list, a progress bar, and an error panel with its message and retry button. It binds no item,
 * because bind is not overridden and so does nothing.
 */
package com.braleto.meditorium.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braleto.meditorium.R

class FragmentStoreBinding(root: View) : SimpleBinding<Unit>(root) {
    val availableSpace: TextView = root.findViewById(R.id.available_space)!!
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)!!
    val progressbar: ProgressBar = root.findViewById(R.id.progressbar)!!
    val errorView: LinearLayout = root.findViewById(R.id.error_view)!!
    val errorTextView: TextView = root.findViewById(R.id.error_text_view)!!
    val btnRetry: Button = root.findViewById(R.id.btn_retry)!!
}
