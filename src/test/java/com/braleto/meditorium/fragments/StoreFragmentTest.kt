/*
 * Drives the store screen against PlayStore and a seeded database, comparing rows as text with
 * fields separated by " | ". It checks the row order, and that the free-space line follows
 * DiskSpaceChangedEvent only while resumed. It also covers the confirm-then-pending chapter
 * purchase, a direct subscription purchase, and the error panel with its retry.
 */
package com.braleto.meditorium.fragments

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PlayStore
import com.braleto.meditorium.R
import com.braleto.meditorium.activities.MainActivity
import com.braleto.meditorium.app.Meditorium
import com.braleto.meditorium.app.events.DiskSpaceChangedEvent
import com.braleto.meditorium.data.DatabaseHelper
import com.braleto.meditorium.data.model.Sku
import com.braleto.meditorium.host.MeditoriumHost.Companion.awaitMain
import com.braleto.meditorium.host.MeditoriumHost.Companion.rowText
import com.braleto.meditorium.host.MeditoriumHost.Companion.seedStore
import com.braleto.meditorium.host.MeditoriumHost.Companion.startStore
import com.braleto.meditorium.host.MeditoriumHost.Companion.storeRowViews
import com.braleto.meditorium.host.MeditoriumHost.Companion.storeRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class StoreFragmentTest {

    @Before
    fun setUp() = seedStore()

    /**
     * Clicks the first row whose text starts with the prefix; first() throws when no row matches.
     */
    private fun tapRow(activity: Activity, text: String) =
        storeRowViews(activity).first { rowText(it).startsWith(text) }.performClick()

    /**
     * Returns null when the dialog or its message view is missing.
     */
    private fun message(dialog: Dialog?) = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun startShowsSubscriptionsDearestFirstThenFlatRateThenChaptersByTitle() {
        val activity = startStore()
        assertEquals("Chapter store", activity.title)
        // Subscriptions come dearest first. Next comes the flat rate section, with one priced row
        // and one row without details. The chapters come last, by title.
        assertEquals(listOf(
            "Subscriptions | Listen to every chapter. Cancel any time.", "Premium | €9.99", "Basic | €4.99",
            "Flat rate | One payment for all chapters.", "All chapters | €29.99", "Flat rate",
            "Chapter store | Buy single chapters.", "Angiology | 31.00 MB | €1.99", "Neurology | 52.00 MB | €2.99"
        ), storeRows(activity))
    }

    @Test
    fun diskSpaceEventSetsTheFreeSpaceLineOnlyWhileResumed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val line = activity.findViewById<TextView>(R.id.available_space)!!
        // Registers 100 blocks, 50 free and 25 available, for filesDir; the expected text
        // multiplies the 25 available blocks by a block size of 4096 bytes.
        ShadowStatFs.registerStats(activity.filesDir, 100, 50, 25)
        val expected = activity.getString(R.string.available_space, Formatter.formatFileSize(activity, 25 * 4096L))
        // While the activity is paused the posted event must leave the line unchanged; after
        // resume the same event sets it to the formatted free space.
        controller.pause()
        Meditorium.bus!!.post(DiskSpaceChangedEvent())
        assertNotEquals(expected, line.text.toString())
        controller.resume()
        Meditorium.bus!!.post(DiskSpaceChangedEvent())
        assertEquals(expected, line.text.toString())
    }

    @Test
    fun chapterPurchaseAsksFirstAndEndsPendingWithOneAlert() {
        PlayStore.purchase("angio")
        // cardio is a sold product listed as a sku but has no package, so it must get no row.
        PlayStore.addProduct("cardio", ProductType.INAPP, "Cardiology", 990_000)
        DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).apply { skuDao.create(Sku("cardio")); close() }
        val activity = startStore()
        // Keeps only the rows after the Chapter store header.
        val chapters = storeRows(activity).takeLastWhile { !it.startsWith("Chapter store") }
        // Purchased: accessible, no price; a product without a package has no row.
        assertEquals(listOf("Angiology | 31.00 MB", "Neurology | 52.00 MB | €2.99"), chapters)

        tapRow(activity, "Angiology")
        assertNull(ShadowDialog.getLatestDialog())
        tapRow(activity, "Neurology")
        // A chapter not yet bought asks for confirmation in a dialog titled with the chapter name,
        // and the positive button starts the purchase.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Neurology", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val waiting = activity.getString(R.string.waiting_payment_confirmation)
        // The purchase result arrives asynchronously, so the test waits for the
        // waiting-for-confirmation message.
        awaitMain { message(ShadowDialog.getLatestDialog()) == waiting }
        assertEquals(PurchaseState.PENDING, PlayStore.purchases.single { "neuro" in it.products }.purchaseState)
        // A pending purchase does not grant access, so Neurology keeps its price, and the waiting
        // alert must have been shown exactly once.
        assertEquals("Neurology | 52.00 MB | €2.99", storeRows(activity).last())
        assertEquals(1, ShadowDialog.getShownDialogs().count { message(it) == waiting })
    }

    @Test
    fun subscriptionTapLaunchesItsBillingFlow() {
        val activity = startStore()
        tapRow(activity, "Premium")
        // Tapping a subscription row buys it directly, with no confirmation dialog, as the single
        // purchase shows.
        assertEquals(listOf(listOf("premium_month_subs")), PlayStore.purchases.map { it.products })
    }

    @Test
    fun unavailableBillingShowsTheErrorAndRetryLoadsTheList() {
        // With billing unavailable at start, the error panel shows the no_connection text.
        PlayStore.available = false
        val activity = startStore()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_view)!!.visibility)
        assertEquals(activity.getString(R.string.no_connection), activity.findViewById<TextView>(R.id.error_text_view)!!.text)

        PlayStore.available = true
        activity.findViewById<View>(R.id.btn_retry)!!.performClick()
        // Checked right after the click, before the reloaded rows are delivered.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressbar)!!.visibility)
        awaitMain { activity.findViewById<View>(R.id.recycler_view)!!.visibility == View.VISIBLE }
        // Nine rows: the same full list as in the first test.
        assertEquals(9, storeRows(activity).size)
    }
}
