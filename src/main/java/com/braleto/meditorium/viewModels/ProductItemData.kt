/*
 * Pairs a billing product's details with whether it is accessible and an optional Mp3Package.
 */
package com.braleto.meditorium.viewModels

import com.android.billingclient.api.ProductDetails
import com.braleto.meditorium.data.model.Mp3Package

data class ProductItemData(val productDetails: ProductDetails, val accessible: Boolean, val mp3Package: Mp3Package?)
