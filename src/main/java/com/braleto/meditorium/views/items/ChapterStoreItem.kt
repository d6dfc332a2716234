/*
 * Row model for one chapter: the title and the readable size come from its package, and the
 * one-time price is shown only while the chapter is not accessible.
 */
package com.braleto.meditorium.views.items

import android.content.Context
import android.text.format.Formatter
import com.android.billingclient.api.ProductDetails
import com.braleto.meditorium.data.model.Mp3Package

data class ChapterStoreItem(
    val context: Context,
    override val productDetails: ProductDetails,
    val mp3Package: Mp3Package,
    val accessible: Boolean
) : ProductItem {
    val title: String get() = mp3Package.title
    val size: String get() = Formatter.formatFileSize(context, mp3Package.size)
    /** A chapter the user can already access shows no price. */
    val price: String?
        get() = if (hasAccess()) null else productDetails.oneTimePurchaseOfferDetails?.formattedPrice

    fun hasAccess() = accessible
}
