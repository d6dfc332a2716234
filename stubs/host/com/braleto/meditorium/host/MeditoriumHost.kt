// The app's host here: Robolectric stands in for the device. `start` runs Meditorium with the
// Play Store stand-in (stubs/playstore) and a few products, prints what the store screen shows and
// saves a picture of it to target/store.png. See README.md for the start command.
package com.braleto.meditorium.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.PlayStore
import com.braleto.meditorium.R
import com.braleto.meditorium.activities.MainActivity
import com.braleto.meditorium.data.DatabaseHelper
import com.braleto.meditorium.data.model.Mp3Package
import com.braleto.meditorium.data.model.Sku
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeditoriumHost {

    @Test
    fun start() {
        seedStore()
        val activity = startStore()
        println("Title: ${activity.title}")
        println(activity.findViewById<TextView>(R.id.available_space)!!.text)
        storeRows(activity).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/store.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/store.png")
    }

    companion object {
        /** Two subscriptions, the flat rate and two chapters, in the stand-in and the app's database. */
        fun seedStore() {
            PlayStore.reset()
            PlayStore.addProduct("basic_month_subs", ProductType.SUBS, "Basic", 4_990_000)
            PlayStore.addProduct("premium_month_subs", ProductType.SUBS, "Premium", 9_990_000)
            PlayStore.addProduct("flat_rate", ProductType.INAPP, "All chapters", 29_990_000)
            PlayStore.addProduct("neuro", ProductType.INAPP, "Neurology", 2_990_000)
            PlayStore.addProduct("angio", ProductType.INAPP, "Angiology", 1_990_000)
            val context = RuntimeEnvironment.getApplication()
            DatabaseHelper.getHelper(context).apply {
                PlayStore.products.forEach { skuDao.create(Sku(it.productId)) }
                packageDao.create(Mp3Package("neuro", "Neurology", 52_000_000))
                packageDao.create(Mp3Package("angio", "Angiology", 31_000_000))
                close()
            }
            val files = context.filesDir
            ShadowStatFs.registerStats(files, (files.totalSpace / 4096).toInt(), (files.freeSpace / 4096).toInt(),
                (files.usableSpace / 4096).toInt())
        }

        fun startStore(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
            awaitMain { activity.findViewById<View>(R.id.progressbar)!!.visibility == View.GONE }
        }

        /** Runs the main looper until the condition holds, while the app's IO threads work. */
        fun awaitMain(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
        }

        /** The texts of each store row on the screen, in order. */
        fun storeRows(activity: Activity) = storeRowViews(activity).map { rowText(it) }

        fun storeRowViews(activity: Activity): List<View> {
            val root = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, root.width, root.height)
            val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
            return (0 until list.childCount).map { list.getChildAt(it) }
        }

        fun rowText(view: View) = texts(view).joinToString(" | ")

        private fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
