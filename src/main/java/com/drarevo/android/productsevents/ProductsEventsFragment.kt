/*
 * Shows a company's product events newest first, in pages of PAGE_SIZE, optionally narrowed to one
 * SKU and a date range, with a date header before each day's events. load() builds a Firestore
 * query from the SKU filter, the DateRangeFilter and the startAfter cursor, merges the returned
 * documents into events, and rebuilds the whole adapter list. reload() clears the paging state and
 * bumps generation, and onDestroyView bumps it too, so results from queries started earlier are
 * dropped. The SKU filter and the date range are saved to and restored from the instance state
 * bundle.
 */
package com.drarevo.android.productsevents

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.drarevo.android.CompanySession
import com.drarevo.android.DateRangeFilter
import com.drarevo.android.R
import java.text.SimpleDateFormat
import java.util.Locale

class ProductsEventsFragment :
    Fragment(R.layout.fragment_products_events) {

    private lateinit var adapter: ListEventAdapter
    /**
     * Keyed by document id, so a document returned twice is stored once, and insertion order
     * follows the query's descending created order.
     */
    private val events = linkedMapOf<String, ProductEvent>()
    /**
     * The last document of the previous page, used as the startAfter cursor; null means start from
     * the newest event.
     */
    private var after: DocumentSnapshot? = null
    private var more = true
    /**
     * Set while a query is in flight, so repeated taps on Load more start no second query.
     */
    private var loading = false
    private val dateFilter = DateRangeFilter(this)
    private var selectedSku: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onViewCreated, so both filters are restored before the first
        // load().
        dateFilter.restore(savedInstanceState)
        selectedSku = savedInstanceState?.getString(FILTER_SKU)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        dateFilter.save(outState)
        outState.putString(FILTER_SKU, selectedSku)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fragment instance can outlive its view, so paging state is reset before the new view
        // loads from the start.
        events.clear(); after = null; more = true; loading = false
        adapter = ListEventAdapter { sku -> setSkuFilter(sku) }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewEvents)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
        view.findViewById<Button>(R.id.loadMore).setOnClickListener { load() }
        view.findViewById<Button>(R.id.eventsCloseSkuFilter).setOnClickListener { setSkuFilter(null) }
        renderSkuFilter(view)
        dateFilter.bind(view) { reload(view) }
        load()
    }

    private fun setSkuFilter(sku: String?) {
        val view = view ?: return
        // Tapping the SKU that is already selected does nothing, so the list is not reloaded.
        if (sku == selectedSku) return
        selectedSku = sku
        renderSkuFilter(view); reload(view)
    }

    private fun renderSkuFilter(view: View) {
        val sku = selectedSku
        view.findViewById<View>(R.id.eventsSkuFilter).visibility = if (sku == null) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.eventsSkuFilterText).text = sku?.let { getString(R.string.events_sku_filter, it) }.orEmpty()
    }

    private fun reload(view: View) {
        // Bumping generation makes callbacks from the query still in flight return early, and
        // clearing loading lets the new load() start at once.
        generation++; events.clear(); after = null; more = true; loading = false
        adapter.submitList(null); view.findViewById<View>(R.id.listStatus).visibility = View.GONE
        view.findViewById<View>(R.id.loadMore).visibility = View.GONE
        load()
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle("Product Events")
    }

    /**
     * A token compared in the Firestore callbacks to drop results from queries started before the
     * last reload or view destruction.
     */
    private var generation = 0

    private fun load() {
        // load() returns early while a query runs, once the last page has been read, or while
        // CompanySession reports no current company.
        if (loading || !more || !CompanySession.isCurrent()) return
        val view = view ?: return
        val company = CompanySession.require()
        val runGeneration = generation
        loading = true
        view.findViewById<View>(R.id.progressBarEvents).visibility = View.VISIBLE
        val button = view.findViewById<Button>(R.id.loadMore); button.isEnabled = false
        var query = FirebaseFirestore.getInstance()
            .collection("companies").document(company.id).collection("productEvents")
            .orderBy("created", Query.Direction.DESCENDING).limit(PAGE_SIZE)
        selectedSku?.let { query = query.whereEqualTo("productSKU", it) }
        query = dateFilter.constrain(query)
        after?.let { query = query.startAfter(it) }
        // Source.SERVER skips the local cache, so an offline device reaches the failure branch
        // instead of seeing cached events.
        query.get(Source.SERVER).addOnSuccessListener { snap ->
            if (view !== this.view || runGeneration != generation || !CompanySession.isCurrent(company)) return@addOnSuccessListener
            snap.documents.forEach { doc -> events[doc.id] = ProductEvent.from(doc) }
            // An empty page keeps the old cursor. With PAGE_SIZE 6, a page of 6 sets more to true
            // and a page of 4 sets it to false; if exactly 6 events remain, one more query returns
            // 0 and then hides the button.
            after = snap.documents.lastOrNull() ?: after; more = snap.size() == PAGE_SIZE.toInt()
            loading = false
            val items = mutableListOf<EventItem>()
            var lastDate: String? = null
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
            // Events arrive newest first, so events from one day are next to each other; two
            // events on one day followed by one on the day before give Header, Event, Event,
            // Header, Event.
            events.values.forEach { event ->
                val dateStr = dateFormat.format(event.created.toDate())
                if (dateStr != lastDate) {
                    items.add(EventItem.Header(dateStr))
                    lastDate = dateStr
                }
                items.add(EventItem.Event(event))
            }
            adapter.submitList(items)
            view.findViewById<View>(R.id.progressBarEvents).visibility = View.GONE
            view.findViewById<TextView>(R.id.listStatus).apply {
                // The message depends on whether a date range is active, but it is shown only when
                // no events were loaded.
                setText(if (dateFilter.isActive) R.string.events_empty_date_range else R.string.events_empty)
                visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
            }
            // The label is reset here because the failure branch changes it to Retry.
            button.text = "Load more"; button.isEnabled = true
            button.visibility = if (more) View.VISIBLE else View.GONE
        }.addOnFailureListener {
            // after and more are left as they were, so Retry calls load() again with the same
            // cursor.
            if (view !== this.view || runGeneration != generation || !CompanySession.isCurrent(company)) return@addOnFailureListener
            loading = false
            view.findViewById<View>(R.id.progressBarEvents).visibility = View.GONE
            view.findViewById<TextView>(R.id.listStatus).apply {
                text = it.message ?: "Could not load events."; visibility = View.VISIBLE
            }
            button.text = "Retry"
            button.isEnabled = true
            button.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        generation++
        super.onDestroyView()
    }

    private companion object {
        /**
         * This count is also the full-page test in load(): a page returning fewer documents ends
         * paging.
         */
        const val PAGE_SIZE = 6L
        const val FILTER_SKU = "productEventsFilterSku"
    }
}
