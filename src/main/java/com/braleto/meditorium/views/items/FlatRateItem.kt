package com.braleto.meditorium.views.items

import com.android.billingclient.api.ProductDetails

/** The flat rate row; the store also lists one without product details. */
data class FlatRateItem(val details: ProductDetails?, val active: Boolean) : ProductItem {
    val isActive: Boolean get() = active
    /**
     * Throws when details is null; use details directly for the row without them.
     */
    override val productDetails: ProductDetails get() = details!!
}
