/*
 * Subscription row whose price comes from the first pricing phase of the first offer, or is null
 * when either is missing.
 */
package com.braleto.meditorium.views.items

import com.android.billingclient.api.ProductDetails

data class SubscriptionItem(override val productDetails: ProductDetails, val accessible: Boolean) : ProductItem {
    val price: String?
        get() = productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
}
