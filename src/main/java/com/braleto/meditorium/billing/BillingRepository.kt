/*
 * Gives billing screens one entry point over a billing data source and a product database source.
 * Purchase actions are passed straight through, and the two sources' flows are merged. Product ids
 * read from the database pick which product details get fetched, and those details are paired with
 * live purchases and stored packages. The upstream work of the combined flows runs on
 * ioDispatcher.
 */
package com.braleto.meditorium.billing

import android.app.Activity
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.braleto.meditorium.data.ProductDataSource
import com.braleto.meditorium.data.model.Mp3Package
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn

class BillingRepository(private val billingDataSource: BillingDataSource,
                        private val productDataSource: ProductDataSource,
                        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    fun consumeAllPurchases() {
        billingDataSource.consumeAllPurchases()
    }

    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails) {
        billingDataSource.launchBillingFlow(activity, productDetails)
    }

    fun launchFlatrateBillingFlow(activity: Activity) {
        billingDataSource.launchFlatrateBillingFlow(activity)
    }

    /**
     * This exposes the mutable flow itself, so any holder can also emit into it.
     */
    val billingFlow: MutableSharedFlow<BillingResult> = billingDataSource.billingFlow

    val purchases: Flow<List<Purchase>> = billingDataSource.purchasesFlow

    fun cancel() {
        billingDataSource.setBillingClientConnection()
    }

    /**
     * Each new sku list cancels the previous combine and starts a fresh details lookup for those
     * skus. Combine emits nothing until all three sources have emitted once, then a new Triple
     * whenever any of them emits.
     */
    fun productDetailsAndPurchases(): Flow<Triple<List<ProductDetails>, List<Purchase>, List<Mp3Package>>> {
        return productDataSource.getProductSkus.flatMapLatest { skus ->
            combine(
                billingDataSource.getDetailsFlow(skus), // Flow<List<ProductDetails>>
                billingDataSource.purchasesFlow, // Flow<List<Purchase>>
                productDataSource.getProductPackages // Flow<List<Mp3Package>>
            ) { detailsList, purchaseList, packageList ->
                Triple(detailsList, purchaseList, packageList)
            }
        }.flowOn(ioDispatcher)
    }

    /**
     * This is the same pairing without product details, so it never waits on a details query.
     */
    fun productPackagesAndPurchases(): Flow<Pair<List<Purchase>, List<Mp3Package>>> {
        return combine(
            billingDataSource.purchasesFlow, // Flow<List<Purchase>>
            productDataSource.getProductPackages // Flow<List<Mp3Package>>
        )
        { purchaseList , packageList ->
            Pair(purchaseList, packageList)
        }.flowOn(ioDispatcher)
    }
}
