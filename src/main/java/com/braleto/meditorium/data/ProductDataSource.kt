/*
 * Loads product sku names and package rows from the local database and shares each result as a
 * flow that replays its latest value. Each query runs once, when the first collector subscribes,
 * so later database changes are not re-emitted.
 */
package com.braleto.meditorium.data

import com.braleto.meditorium.app.Meditorium
import com.braleto.meditorium.data.model.Mp3Package
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.shareIn

class ProductDataSource(
    application: Meditorium,
    ioScope: CoroutineScope = application.applicationIOScope,
    private val databaseHelper: DatabaseHelper = DatabaseHelper.getHelper(application)
) {
    val getProductSkus: SharedFlow<List<String>> = callbackFlow {
        val skuList = databaseHelper.skuDao.queryForAll().map{ it.name}
        trySend(skuList)
        // With lazy sharing, subscribers leaving never stop the upstream, so this close runs only
        // when ioScope is cancelled. Both flows close the same helper.
        awaitClose {
            databaseHelper.close()
        }
    }.shareIn(scope = ioScope, replay = 1, started = SharingStarted.Lazily)

    val getProductPackages: SharedFlow<List<Mp3Package>> = callbackFlow {
        val packages = databaseHelper.packageDao.queryForAll()
        trySend(packages)
        awaitClose {
            databaseHelper.close()
        }
    }.shareIn(scope = ioScope, replay = 1, started = SharingStarted.Lazily)

}
