package com.braleto.meditorium.views.items

import com.android.billingclient.api.ProductDetails

/** A store row that sells a Play Billing product. */
interface ProductItem {
    /**
     * StoreItemDiffCallback keys product rows on this productId.
     */
    val productDetails: ProductDetails
}
