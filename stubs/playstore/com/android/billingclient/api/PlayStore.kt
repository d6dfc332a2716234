// Stand-in for the Play Store, the billing service behind the Play Billing library, which is not
// here (under Robolectric the real client finds no billing service). ShadowBillingClientBuilder,
// set in robolectric.properties, hands the app PlayStoreBillingClient in place of the real client.
// It answers from the products that a run registers, unpaid: a launched billing flow ends in a
// PENDING purchase, and only a test's own call to purchase() adds a PURCHASED one.
package com.android.billingclient.api

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

object PlayStore {
    val products = CopyOnWriteArrayList<ProductDetails>()
    val purchases = CopyOnWriteArrayList<Purchase>()
    val connections = AtomicInteger()

    /** False: the client cannot connect, as on a device without the Play Store. */
    @Volatile
    var available = true

    fun reset() {
        products.clear()
        purchases.clear()
        available = true
    }

    /** Registers a product; Play shows its title followed by the app's store name. */
    fun addProduct(productId: String, type: String, name: String, priceMicros: Long) {
        val price = JSONObject().put("priceAmountMicros", priceMicros).put("priceCurrencyCode", "EUR")
            .put("formattedPrice", String.format("€%.2f", priceMicros / 1e6))
        val json = JSONObject().put("productId", productId).put("type", type).put("name", name)
            .put("title", "$name (meditorium)").put("description", name)
        if (type == BillingClient.ProductType.SUBS) {
            price.put("billingPeriod", "P1M").put("recurrenceMode", 1).put("billingCycleCount", 0)
            json.put("subscriptionOfferDetails", JSONArray().put(JSONObject().put("basePlanId", "monthly")
                .put("offerIdToken", "offer-$productId").put("offerTags", JSONArray())
                .put("pricingPhases", JSONArray().put(price))))
        } else {
            json.put("oneTimePurchaseOfferDetails", price)
        }
        products += ProductDetails(json.toString())
    }

    /** A paid purchase: only a test's own call makes one. */
    fun purchase(productId: String) = addPurchase(productId, paid = true)

    internal fun addPurchase(productId: String, paid: Boolean): Purchase {
        val token = "token-${purchases.size}-$productId"
        val json = JSONObject().put("orderId", "order-$token").put("packageName", "com.braleto.meditorium")
            .put("productIds", JSONArray().put(productId)).put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", if (paid) 0 else 4).put("purchaseToken", token)
        // The purchase carries an empty signature, unlike the signed purchases that Play returns.
        return Purchase(json.toString(), "").also { purchases += it }
    }

    internal fun typeOf(purchase: Purchase) = products.find { it.productId in purchase.products }?.productType
}

class PlayStoreBillingClient(private val listener: PurchasesUpdatedListener?) : BillingClient() {
    private var connected = false

    private fun result(code: Int, message: String = "") =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    private fun answer() = if (isReady) result(BillingResponseCode.OK)
        else result(BillingResponseCode.SERVICE_DISCONNECTED, "Play Store stand-in is not connected")

    /**
     * The real client binds to the Play service and reports setup later, on the main thread; this
     * one calls onBillingSetupFinished before it returns, with a result set only by
     * PlayStore.available.
     */
    override fun startConnection(listener: BillingClientStateListener) {
        PlayStore.connections.incrementAndGet()
        connected = PlayStore.available
        listener.onBillingSetupFinished(
            if (connected) result(BillingResponseCode.OK)
            else result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.")
        )
    }

    override fun endConnection() {
        connected = false
    }

    override fun isReady() = connected && PlayStore.available

    override fun getConnectionState() = if (isReady) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

    /**
     * The answer comes at once, on the caller's thread, not later as from the real service.
     */
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.zza().map { (it as QueryProductDetailsParams.Product).zza() }
        val answer = answer()
        listener.onProductDetailsResponse(answer,
            if (answer.responseCode == BillingResponseCode.OK) PlayStore.products.filter { it.productId in ids } else emptyList())
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(answer(), PlayStore.purchases.filter { PlayStore.typeOf(it) == params.zza() })
    }

    override fun launchBillingFlow(activity: android.app.Activity, params: BillingFlowParams): BillingResult {
        val answer = answer()
        if (answer.responseCode != BillingResponseCode.OK) return answer
        val details = (params.zzh()[0] as BillingFlowParams.ProductDetailsParams).zza()
        val pending = PlayStore.addPurchase(details.productId, paid = false)
        Handler(Looper.getMainLooper()).post { listener?.onPurchasesUpdated(answer, mutableListOf(pending)) }
        return answer
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        PlayStore.purchases.removeAll { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(answer(), params.purchaseToken)
    }

    /**
     * acknowledgePurchase, isFeatureSupported and the other calls below throw here, where the real
     * client answers them through its listener or return value.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not offered by the Play Store stand-in")
    override fun isFeatureSupported(feature: String) = unsupported()
    override fun showAlternativeBillingOnlyInformationDialog(activity: android.app.Activity, listener: AlternativeBillingOnlyInformationDialogListener) = unsupported()
    override fun showExternalOfferInformationDialog(activity: android.app.Activity, listener: ExternalOfferInformationDialogListener) = unsupported()
    override fun showInAppMessages(activity: android.app.Activity, params: InAppMessageParams, listener: InAppMessageResponseListener) = unsupported()
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = unsupported()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: AlternativeBillingOnlyReportingDetailsListener) = unsupported()
    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener) = unsupported()
    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) = unsupported()
    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener) = unsupported()
    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener) = unsupported()
    override fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) = unsupported()
    override fun queryPurchaseHistoryAsync(type: String, listener: PurchaseHistoryResponseListener) = unsupported()
    override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) = unsupported()
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = unsupported()
}

/** Hands the app's BillingClient.Builder the Play Store stand-in. */
@Implements(className = "com.android.billingclient.api.BillingClient\$Builder", isInAndroidSdk = false)
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var builder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return builder
    }

    /**
     * The real builder throws when no purchases listener is set or pending purchases were not
     * enabled; this one builds even with a null listener and ignores that setting.
     */
    @Implementation
    fun build(): BillingClient = PlayStoreBillingClient(listener)
}
