/*
 * Exposes the store's billing state as LiveData. It turns the repository's product details,
 * purchases and packages into one row model per product, and reports load errors and pending
 * purchases as separate LiveData. It also passes purchase launches and their results through.
 * Raising the queries counter restarts the query, because flatMapLatest cancels the running flow
 * and collects a fresh one.
 */
package com.braleto.meditorium.viewModels

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase.PurchaseState
import com.braleto.meditorium.app.Meditorium
import com.braleto.meditorium.billing.BillingDataSource
import com.braleto.meditorium.billing.BillingRepository
import com.braleto.meditorium.data.ProductDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

@OptIn(ExperimentalCoroutinesApi::class)
class BillingViewModel(private val billingRepository: BillingRepository) : ViewModel() {

    /**
     * The value only serves as a trigger, and each increment is a new value, so every retry emits.
     */
    private val queries = MutableStateFlow(0)

    val billingRepositoryError = MutableLiveData<Throwable>()

    val listItemIsPending = MutableLiveData<Event<Unit>>()

    /** One row a product: accessible only when a purchase of it is PURCHASED. */
    val listItems: LiveData<List<ProductItemData>> = queries.flatMapLatest {
        // A failure sets the error LiveData and ends this query without rows, so the list waits
        // for the next retry. Setting value directly works because collection runs on
        // Dispatchers.Main.
        billingRepository.productDetailsAndPurchases().catch { billingRepositoryError.value = it }
    }.map { (detailsList, purchases, packages) ->
        if (purchases.any { it.purchaseState == PurchaseState.PENDING }) listItemIsPending.value = Event(Unit)
        // A row is accessible when any PURCHASED purchase lists its product id, and it carries the
        // package whose sku equals that id, or null.
        detailsList.map { details ->
            ProductItemData(
                details,
                purchases.any { it.purchaseState == PurchaseState.PURCHASED && details.productId in it.products },
                packages.find { it.sku == details.productId }
            )
        }
    }.asLiveData(Dispatchers.Main) // not Main.immediate: a retry's rows come after the Retry click shows the progress bar

    val billingFlow: LiveData<Event<BillingResult>> = billingRepository.billingFlow.map { Event(it) }.asLiveData()

    fun retryProductDetailsAndPurchases() {
        queries.value++
    }

    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails) {
        billingRepository.launchBillingFlow(activity, productDetails)
    }

    companion object {
        val factory = viewModelFactory {
            initializer {
                val application = this[APPLICATION_KEY] as Meditorium
                BillingViewModel(BillingRepository(BillingDataSource(application), ProductDataSource(application)))
            }
        }
    }
}
