/*
 * Exercises BillingRepository and ProductDataSource against PlayStore and a seeded database. The
 * tests cover reading skus and packages, pairing purchases with packages, consuming every
 * purchase, the flat rate billing flow, reconnecting after cancel, and the doubling retry delay.
 */
package com.braleto.meditorium.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase.PurchaseState
import com.braleto.meditorium.app.Meditorium
import com.braleto.meditorium.data.ProductDataSource
import com.braleto.meditorium.host.MeditoriumHost.Companion.awaitMain
import com.braleto.meditorium.host.MeditoriumHost.Companion.seedStore
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingRepositoryTest {

    /**
     * Defined as a getter, so each use reads the application Robolectric set up for the current
     * test.
     */
    private val application get() = RuntimeEnvironment.getApplication() as Meditorium

    private fun repository() = BillingRepository(BillingDataSource(application), ProductDataSource(application))

    @Before
    fun setUp() = seedStore()

    @Test
    fun productDataSourceReadsSkusAndPackagesFromTheDatabase() = runBlocking {
        val source = ProductDataSource(application)
        // Both sides are sorted, so the test does not depend on the order the database returns.
        assertEquals(PlayStore.products.map { it.productId }.sorted(), source.getProductSkus.first().sorted())
        assertEquals(listOf("angio", "neuro"), source.getProductPackages.first().map { it.sku }.sorted())
    }

    @Test
    fun productPackagesAndPurchasesPairsThePurchasesWithThePackages() = runBlocking {
        PlayStore.purchase("angio")
        // Only the first emission is read: it has one purchase listing angio and both seeded
        // packages.
        val (purchases, packages) = repository().productPackagesAndPurchases().first()
        assertEquals(listOf(listOf("angio")), purchases.map { it.products })
        assertEquals(2, packages.size)
    }

    @Test
    fun consumeAllPurchasesConsumesEveryPurchase() = runBlocking {
        PlayStore.purchase("angio")
        PlayStore.purchase("premium_month_subs")
        val repository = repository()
        repository.consumeAllPurchases()
        // Consumption completes asynchronously, so the test waits up to five seconds for an empty
        // purchase list before checking PlayStore.
        withTimeout(5_000) { repository.purchases.first { it.isEmpty() } }
        assertEquals(0, PlayStore.purchases.size)
    }

    @Test
    fun launchFlatrateBillingFlowBuysTheFlatRateAndEmitsTheResult() {
        val repository = repository()
        // UNDISPATCHED starts collecting billingFlow at once, before the launch below can emit, so
        // the result cannot be missed.
        val result = application.applicationIOScope.async(start = CoroutineStart.UNDISPATCHED) { repository.billingFlow.first() }
        repository.launchFlatrateBillingFlow(Robolectric.buildActivity(Activity::class.java).setup().get())
        awaitMain { result.isCompleted }
        assertEquals(BillingResponseCode.OK, result.getCompleted().responseCode)
        assertEquals(listOf("flat_rate"), PlayStore.purchases.single().products)
        assertEquals(PurchaseState.PENDING, PlayStore.purchases.single().purchaseState)
    }

    @Test
    fun cancelConnectsTheBillingClientAgain() {
        // Connections are counted: an unavailable store first makes the repository attempt a
        // connection, and then cancel, with the store available, must connect once more.
        val before = PlayStore.connections.get()
        PlayStore.available = false
        val repository = repository()
        awaitMain { PlayStore.connections.get() > before }
        val failed = PlayStore.connections.get()
        PlayStore.available = true
        repository.cancel()
        awaitMain { PlayStore.connections.get() > failed }
    }

    @Test
    fun retryWhenDoublesTheDelayFromOneSecond() = runBlocking {
        val delays = mutableListOf<Long>()
        // The predicate records each proposed delay and stops after the third, giving 1000, 2000
        // and 4000: one second, doubled each time. The catch swallows the final error so that
        // collect returns.
        flow<Unit> { error("unavailable") }.retryWhen { _, _, nextDelay -> delays += nextDelay; delays.size < 3 }
            .catch { }.collect()
        assertEquals(listOf(1000L, 2000L, 4000L), delays)
    }
}
