package com.braleto.meditorium.views

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration as RecyclerDivider
import androidx.recyclerview.widget.LinearLayoutManager

/** A divider between the store rows. */
class DividerItemDecoration(context: Context) : RecyclerDivider(context, LinearLayoutManager.VERTICAL)
