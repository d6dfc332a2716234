/*
 * Wraps the Play Billing client. One client is built with this object as its purchase listener and
 * is connected in the background. Every query first suspends on a mutex-guarded connect. Purchase
 * updates go to billingFlow and bump a counter, whose StateFlow drives purchasesFlow to query
 * again. Failed queries throw IllegalStateException from check, and the retry wrapper catches it
 * and retries with growing delays before the error reaches collectors.
 */
package com.braleto.meditorium.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.braleto.meditorium.app.Meditorium
import com.braleto.meditorium.fragments.StoreFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.math.pow

/**
 * Base delay in milliseconds: with a factor of 2, attempts 0, 1 and 2 wait 1000, 2000 and 4000 ms.
 */
const val RETRY_INITIAL_DELAY = 1000f
const val RETRY_FACTOR = 2f

// Passes the exponentially growing delay (initialDelay * retryFactor^attempt) to the predicate.
fun <T> Flow<T>.retryWhen(
    initialDelay: Float = RETRY_INITIAL_DELAY,
    retryFactor: Float = RETRY_FACTOR,
    predicate: suspend FlowCollector<T>.(cause: Throwable, attempt: Long, nextDelay: Long) -> Boolean
): Flow<T> = retryWhen { cause, attempt -> predicate(cause, attempt, (initialDelay * retryFactor.pow(attempt.toFloat())).toLong()) }

/**
 * Talks to Play Billing: connects the client, queries product details and purchases with the
 * retryWhen back-off, and launches and consumes purchases.
 */
class BillingDataSource(
    context: Context,
    private val scope: CoroutineScope = (context.applicationContext as Meditorium).applicationIOScope
) : PurchasesUpdatedListener {

    /**
     * Because the listener is this instance, results from launched flows arrive in
     * onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()
    /**
     * Lets only one startConnection run at a time; later callers wait, then return early once the
     * client is ready.
     */
    private val connectionMutex = Mutex()
    /**
     * Used only as a change signal. A StateFlow skips equal values, so each update adds one to
     * force a new emission. A new collector first receives the current value, which triggers an
     * initial query.
     */
    private val purchasesChanged = MutableStateFlow(0)

    /** The result of each launched billing flow. */
    val billingFlow = MutableSharedFlow<BillingResult>(extraBufferCapacity = 8)

    /** The current purchases, queried again on each purchase update. */
    val purchasesFlow: Flow<List<Purchase>> = purchasesChanged.map { queryPurchases() }.withRetries()

    init {
        // Failures are swallowed here because each query calls connect again.
        setBillingClientConnection()
    }

    fun setBillingClientConnection() {
        scope.launch { runCatching { connect() } }
    }

    fun getDetailsFlow(skus: List<String>): Flow<List<ProductDetails>> = flow {
        // For example, ["pro_month_subs", "book"] queries "pro_month_subs" as SUBS and "book" as
        // INAPP; an empty group skips its request and its connect.
        val (subscriptions, products) = skus.partition { it.endsWith(SUBSCRIPTION_SUFFIX) }
        emit(queryDetails(subscriptions, ProductType.SUBS) + queryDetails(products, ProductType.INAPP))
    }.withRetries()

    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails) {
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
        // Only subscriptions carry offer details, and the first offer's token is used; in-app
        // products leave the token unset.
        productDetails.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        billingClient.launchBillingFlow(
            activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        )
    }

    fun launchFlatrateBillingFlow(activity: Activity) {
        scope.launch {
            val details = queryDetails(listOf(StoreFragment.SKU_FLAT_RATE), ProductType.INAPP).firstOrNull()
            // Launches on the main dispatcher, and does nothing if the flat-rate product is not
            // returned.
            withContext(Dispatchers.Main) { details?.let { launchBillingFlow(activity, it) } }
        }
    }

    fun consumeAllPurchases() {
        scope.launch {
            // Consume results are not checked; the counter bump afterwards makes purchasesFlow
            // query again.
            queryPurchases().forEach {
                billingClient.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(it.purchaseToken).build())
            }
            purchasesChanged.update { it + 1 }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // tryEmit does not suspend in this callback; the buffer of 8 holds results for slow
        // collectors.
        billingFlow.tryEmit(billingResult)
        purchasesChanged.update { it + 1 }
    }

    private suspend fun connect() = connectionMutex.withLock {
        if (billingClient.isReady) return@withLock
        val result = suspendCancellableCoroutine { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The isActive guard stops a late or repeated setup callback from resuming a
                    // continuation that was already cancelled or resumed.
                    if (continuation.isActive) continuation.resume(billingResult)
                }

                // The next connect finds the client not ready and starts a new connection.
                override fun onBillingServiceDisconnected() = Unit
            })
        }
        check(result.responseCode == BillingResponseCode.OK) { result.debugMessage }
    }

    private suspend fun queryDetails(productIds: List<String>, type: String): List<ProductDetails> {
        if (productIds.isEmpty()) return emptyList()
        connect()
        val products = productIds.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
        val result = billingClient.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(products).build())
        check(result.billingResult.responseCode == BillingResponseCode.OK) { result.billingResult.debugMessage }
        return result.productDetailsList.orEmpty()
    }

    private suspend fun queryPurchases(): List<Purchase> {
        connect()
        // Subscriptions come first in the result; a non-OK response for either type throws and
        // discards both.
        return listOf(ProductType.SUBS, ProductType.INAPP).flatMap { type ->
            val result = billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build())
            check(result.billingResult.responseCode == BillingResponseCode.OK) { result.billingResult.debugMessage }
            result.purchasesList
        }
    }

    private fun <T> Flow<T>.withRetries() = retryWhen { _, attempt, nextDelay ->
        (attempt < MAX_RETRIES).also { if (it) delay(nextDelay) }
    }

    companion object {
        const val SUBSCRIPTION_SUFFIX = "_month_subs"
        private const val MAX_RETRIES = 3
    }
}
