/*
 * Shows the in-app store as a sectioned list backed by the billing view model shared with the host
 * activity. Each product list it receives goes through prepareList, which splits it into
 * subscriptions, flat-rate entries and chapters. sortPurchaseItems then orders those lists, adds
 * section headers and diffs the result into the RecyclerView adapter. Item clicks start the
 * billing flow through the view model; chapters ask for confirmation in a dialog first. The screen
 * switches between progress, list and error states, and shows free disk space, which is refreshed
 * from bus events while the fragment is resumed.
 */
package com.braleto.meditorium.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DiffUtil
import com.android.billingclient.api.BillingResult
import com.github.nitrico.lastadapter.Holder
import com.github.nitrico.lastadapter.ItemType
import com.github.nitrico.lastadapter.LastAdapter
import com.braleto.meditorium.BR
import com.braleto.meditorium.R
import com.braleto.meditorium.activities.MainActivity
import com.braleto.meditorium.app.Meditorium
import com.braleto.meditorium.app.events.DiskSpaceChangedEvent
import com.braleto.meditorium.databinding.ChapterStoreItemBinding
import com.braleto.meditorium.databinding.FlatRateItemBinding
import com.braleto.meditorium.databinding.FragmentStoreBinding
import com.braleto.meditorium.databinding.SubscriptionItemBinding
import com.braleto.meditorium.security.PackageManager
import com.braleto.meditorium.util.StoreItemDiffCallback
import com.braleto.meditorium.viewModels.BillingViewModel
import com.braleto.meditorium.viewModels.Event
import com.braleto.meditorium.viewModels.ProductItemData
import com.braleto.meditorium.views.DividerItemDecoration
import com.braleto.meditorium.views.items.ChapterStoreItem
import com.braleto.meditorium.views.items.FlatRateItem
import com.braleto.meditorium.views.items.ProductItem
import com.braleto.meditorium.views.items.SectionHeader
import com.braleto.meditorium.views.items.SubscriptionItem
import com.squareup.otto.Subscribe
import java.util.LinkedList

class StoreFragment : Fragment() {
	
	/**
	 * Scoped to the activity, so this fragment shares its billing state with anything else in the
	 * same activity that asks for BillingViewModel.
	 */
	private val viewModel: BillingViewModel by activityViewModels { BillingViewModel.factory }
	
	/**
	 * The three working lists below are cleared and refilled by prepareList on every product
	 * update, and only then read by sortPurchaseItems.
	 */
	private val subs: MutableList<SubscriptionItem> = mutableListOf()
	private val chapters: MutableList<ChapterStoreItem> = mutableListOf()
	private val flatRate: MutableList<FlatRateItem> = mutableListOf()
	/**
	 * Mixes SectionHeader, SubscriptionItem, FlatRateItem and ChapterStoreItem objects; the
	 * adapter is built on this list itself, so it is changed in place, never reassigned.
	 */
	private val availablePurchases:MutableList<Any> = LinkedList()
	
	private lateinit var binding: FragmentStoreBinding
	
	private lateinit var adapter: LastAdapter
	private lateinit var preferences: SharedPreferences
	
	private val subscriptionType = object : ItemType<SubscriptionItemBinding>(R.layout.subscription_item) {
		override fun onBind(holder: Holder<SubscriptionItemBinding>) {
			super.onBind(holder)
			val item = holder.binding.item!!
			// Subscriptions are always clickable, whatever their accessible flag.
			holder.itemView.setOnClickListener { launchPurchaseFlow(item) }
		}
	}
	
	private val flatRateType = object : ItemType<FlatRateItemBinding>(R.layout.flat_rate_item) {
		override fun onBind(holder: Holder<FlatRateItemBinding>) {
			super.onBind(holder)
			val item = holder.binding.item!!
			if (!item.isActive) {
				holder.itemView.setOnClickListener { launchPurchaseFlow(item) }
			} else {
				// Views are recycled, so an active item must clear any listener left over from an
				// inactive item once bound to the same view.
				holder.itemView.setOnClickListener(null)
			}
		}
	}
	
	private val chapterType = object : ItemType<ChapterStoreItemBinding>(R.layout.chapter_store_item) {
		override fun onBind(holder: Holder<ChapterStoreItemBinding>) {
			super.onBind(holder)
			val item = holder.binding.item!!
			if (!item.hasAccess()) {
				// Chapters without access open a confirmation dialog instead of starting the
				// purchase directly.
				holder.itemView.setOnClickListener { showProductDetails(item) }
			} else {
				holder.itemView.setOnClickListener(null)
			}
		}
	}
	
	/**
	 * Does nothing when the fragment has no context.
	 */
	internal fun alert(@StringRes messageRes: Int) {
		context?.let {
			AlertDialog.Builder(it).setMessage(messageRes)
				.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }.create().show()
		}
	}
	
	internal fun launchPurchaseFlow(item: ProductItem) {
		// Silently skipped when the fragment is detached, because the billing flow needs an
		// activity.
		activity?.also { viewModel.launchBillingFlow(it, item.productDetails) }
	}
	
	/**
	 * The checks run in order: the exact flat-rate id wins, then ids ending in "_month_subs", and
	 * anything else becomes a chapter. A chapter is only added when a context exists and the data
	 * carries an mp3Package; otherwise the product is dropped.
	 */
	private fun prepareList(productListData: List<ProductItemData>) {
		flatRate.clear()
		chapters.clear()
		subs.clear()
		for (data in productListData) {
			// sort purchase Items
			data.takeIf { it.productDetails.productId == SKU_FLAT_RATE }?.let {
				flatRate.add(FlatRateItem(it.productDetails, true))
			} ?: data.takeIf {
				it.productDetails.productId.endsWith("_month_subs")
			}?.let {
				subs.add(SubscriptionItem(it.productDetails, it.accessible))
			} ?: run {
				context?.let {
					data.mp3Package?.let { mp3Package ->
						chapters.add(
							ChapterStoreItem(
								it,
								data.productDetails,
								mp3Package,
								data.accessible
							)
						)
					}
				}
			}
			
		}
		// always list a flat rate entry without product details;
		// being active, it gets no click listener
		flatRate.add(FlatRateItem(null, active = true))
	}
	
	private fun setAvailableDiskSpace(textView: TextView) {
		context?.also {
			// Turns the byte count into a human-readable size, which is inserted into the
			// available_space format string.
			Formatter.formatFileSize(it, PackageManager.getAvailableSpace(it))?.let {
				textView.text = String.format(getString(R.string.available_space), it)
			}
		}
	}
	
	/**
	 * showErrorView, showList and showProgressBar each leave exactly one of the error view, the
	 * list and the progress bar visible.
	 */
	private fun showErrorView(errorMessageRes: Int) {
		binding.errorTextView.setText(errorMessageRes)
		binding.recyclerView.visibility = View.GONE
		binding.progressbar.visibility = View.GONE
		binding.errorView.visibility = View.VISIBLE
	}
	
	private fun showList() {
		binding.recyclerView.visibility = View.VISIBLE
		binding.progressbar.visibility = View.GONE
		binding.errorView.visibility = View.GONE
	}
	
	internal fun showProductDetails(product: ProductItem) {
		val productDetails = product.productDetails
		context?.also {
			// The " (meditorium)" suffix is stripped from the product title shown in the dialog.
			AlertDialog.Builder(it)
				.setTitle(productDetails.title.replace(" (meditorium)", ""))
				.setMessage(R.string.single_chapter_prompt)
				.setPositiveButton(R.string.purchase) { _, _ -> launchPurchaseFlow(product) }
				.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
				.create()
				.show()
		}
	}
	
	private fun showProgressBar() {
		binding.recyclerView.visibility = View.GONE
		binding.progressbar.visibility = View.VISIBLE
		binding.errorView.visibility = View.GONE
	}
	
	private fun sortPurchaseItems() {
		val newData = LinkedList<Any>()
		
		// Sorts subscriptions by descending price of the first pricing phase of their first offer.
		// For example, 9990000 micros comes before 4990000; a missing price counts as 0 and sorts
		// last.
		subs.sortWith(Comparator { i1, i2 ->
			(i2.productDetails.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.priceAmountMicros?.toFloat()
				?: 0f).compareTo(
				i1.productDetails.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.priceAmountMicros?.toFloat()
					?: 0f
			)
		})
		
		// Chapters are ordered by title, ascending.
		chapters.sortWith(Comparator { i1, i2 -> (i1.title.compareTo(i2.title)) })
		
		// Sections appear in the order subscriptions, flat rate, chapters, and a header is only
		// added when its section has items.
		if (subs.size > 0) {
			val title = getString(R.string.subscriptions_title)
			val subtitle = getString(R.string.subscriptions_subtitle)
			val boldSection = getString(R.string.subscriptions_subtitle_bold_section)
			
			newData.add(SectionHeader(title, subtitle, boldSection))
			newData.addAll(subs)
		}
		
		if (flatRate.size > 0) {
			val title = getString(R.string.flat_rate_title)
			val subtitle = getString(R.string.flat_rate_subtitle)
			
			newData.add(SectionHeader(title, subtitle, ""))
			newData.addAll(flatRate)
		}
		
		if (chapters.size > 0) {
			val title = getString(R.string.chapter_store_title)
			val subtitle = getString(R.string.chapter_store_subtitle)
			
			newData.add(SectionHeader(title, subtitle, ""))
			newData.addAll(chapters)
		}
		
		if (newData.size > 0) {
			// The diff compares the new items with the old contents, so it must be computed before
			// availablePurchases is replaced. The updates are dispatched only after the backing
			// list holds the new items.
			val result = DiffUtil.calculateDiff(StoreItemDiffCallback(newData, availablePurchases))
			availablePurchases.clear()
			availablePurchases.addAll(newData)
			result.dispatchUpdatesTo(adapter)
			showList()
		} else {
			availablePurchases.clear()
			showErrorView(R.string.no_more_pchapters)
		}
		Log.d(TAG, "Initial inventory query finished.")
	}
	
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		
		// The binding must exist before the observers below, since all of them touch its views.
		binding = DataBindingUtil.inflate(inflater, R.layout.fragment_store, container, false)
		
		showProgressBar()
		
		// With viewLifecycleOwner, LiveData delivers values only once the view lifecycle is
		// started, which is after the adapter is created below.
		viewModel.listItems.observe(viewLifecycleOwner, Observer { data ->
			prepareList(data)
			sortPurchaseItems()
		})
		
		viewModel.billingRepositoryError.observe(viewLifecycleOwner, Observer {
			showErrorView(R.string.no_connection)
		})
		viewModel.listItemIsPending.observe(viewLifecycleOwner, object :
			Observer<Event<Unit>?> {
			override fun onChanged(event: Event<Unit>?) {
				event?.callbackIfNotHandled { alert(R.string.waiting_payment_confirmation) }
			}
		})
		
		viewModel.billingFlow.observe(viewLifecycleOwner, object :
			Observer<Event<BillingResult>?> {
			override fun onChanged(event: Event<BillingResult>?) {
				event?.callbackIfNotHandled {
					Log.d(TAG, it.toString())
				}
			}
		})
		
		// The adapter, preferences, disk-space label and retry button are only set up when a
		// context is present.
		context?.let {
			preferences = PreferenceManager.getDefaultSharedPreferences(it)
			binding.recyclerView.addItemDecoration(DividerItemDecoration(it))
			
			adapter =
				LastAdapter(availablePurchases, BR.item).map<SectionHeader>(R.layout.section_header)
					.map<SubscriptionItem>(subscriptionType).map<FlatRateItem>(flatRateType)
					.map<ChapterStoreItem>(chapterType).into(binding.recyclerView)
			
			setAvailableDiskSpace(binding.availableSpace)
			binding.btnRetry.setOnClickListener {
				// The progress state stays until the view model next delivers a list or an error.
				viewModel.retryProductDetailsAndPurchases()
				showProgressBar()
			}
		}
		return binding.root
	}
	
	@Subscribe
	@Suppress("UNUSED_PARAMETER")
	fun onDiskSpaceChangedEvent(event: DiskSpaceChangedEvent) {
		// Called through the Otto bus, so it only runs while this fragment is registered, between
		// onResume and onPause.
		setAvailableDiskSpace(binding.availableSpace)
	}
	
	override fun onPause() {
		super.onPause()
		Meditorium.bus?.unregister(this)
	}
	
	override fun onResume() {
		super.onResume()
		Meditorium.bus?.register(this)
	}
	
	override fun onStart() {
		super.onStart()
		(activity as MainActivity).apply {
			setTitle(R.string.chapter_store_title)
			supportActionBar?.apply {
				setDisplayHomeAsUpEnabled(true)
				show()
			}
		}
	}
	
	companion object {
		const val TAG = "StoreFragment"
		/**
		 * The exact product id that prepareList treats as the flat-rate purchase.
		 */
		const val SKU_FLAT_RATE = "flat_rate"
	}
	
}
