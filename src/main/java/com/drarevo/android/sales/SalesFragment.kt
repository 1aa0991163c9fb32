/*
 * Shows a company's sales order markers from Firestore as a paged list, grouped under date headers
 * in the company's time zone. refresh resets all paging state and fetches the sales summary to
 * learn the zone and today's date, then hands over to load. load fetches the next 25 markers after
 * the cursor and merges them into orders. Every server response is checked by current; the
 * generation counter is raised by each refresh and by onDestroyView, so older responses are
 * dropped. render rebuilds the rows and the progress, button and status views from these shared
 * fields after every state change.
 */
package com.drarevo.android.sales

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.drarevo.android.CompanyContext
import com.drarevo.android.CompanySession
import com.drarevo.android.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class SalesFragment : Fragment(R.layout.fragment_sales) {
  private lateinit var company: CompanyContext
  private lateinit var adapter: SalesAdapter
  /**
   * Keyed by document id in insertion order, so a marker returned again on a later page replaces
   * its entry in place instead of adding a duplicate row.
   */
  private val orders = linkedMapOf<String, DocumentSnapshot>()
  /**
   * Used for date math until a summary supplies the company's zone.
   */
  private var zone: ZoneId = ZoneId.of("Europe/London")
  /**
   * ISO date of today in zone, set on each successful summary fetch and empty before the first
   * one.
   */
  private var today = ""
  /**
   * Last document of the latest non-empty page; null means the query starts from the newest
   * marker.
   */
  private var cursor: DocumentSnapshot? = null
  private var more = true
  /**
   * Stays false until the first page arrives; it decides whether the swipe spinner or the inline
   * progress view is shown.
   */
  private var loaded = false
  private var busy = false
  private var hasError = false
  /**
   * Request token: a response whose captured value no longer matches is ignored.
   */
  private var generation = 0

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Returns before company and adapter are set, leaving the view unwired.
    if (!CompanySession.isCurrent()) return
    company = CompanySession.require()
    adapter = SalesAdapter()
    val list = view.findViewById<RecyclerView>(R.id.salesList)
    list.layoutManager = LinearLayoutManager(list.context)
    list.adapter = adapter
    val refresh = view.findViewById<SwipeRefreshLayout>(R.id.salesSwipeRefresh)
    refresh.setColorSchemeResources(R.color.teal_accessible)
    refresh.setOnRefreshListener {
      // While a later page is loading, the pull gesture is cancelled instead of restarting the
      // list.
      if (busy && loaded) refresh.isRefreshing = false else refresh()
    }
    view.findViewById<Button>(R.id.salesMore).setOnClickListener {
      // Before any page has loaded, including after a failed summary fetch, the button reruns the
      // whole refresh; after that it fetches or retries the next page.
      if (loaded) load() else refresh()
    }
    refresh()
  }

  override fun onResume() {
    super.onResume()
    (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.sales_title)
  }

  // A response only applies if the same view, request and company are still active.
  private fun current(screen: View, request: Int) = view === screen && generation == request && CompanySession.isCurrent(company)

  fun refresh() {
    val screen = view ?: return
    if (busy || !CompanySession.isCurrent(company)) return
    // Taking a new generation invalidates any summary or page request still in flight.
    val request = ++generation
    orders.clear()
    cursor = null
    more = true
    loaded = false
    hasError = false
    busy = true
    render()
    FirebaseFirestore.getInstance().collection("companies").document(company.id)
      .collection("salesSummary").document("current").get(Source.SERVER)
      .addOnSuccessListener {
        if (!current(screen, request)) return@addOnSuccessListener
        val summary = SalesSummary.from(it)
        zone = summary.zone
        // Fixing today here lets load notice when the date in the company's zone has changed.
        today = LocalDate.now(zone).toString()
        // busy is cleared first because load returns early while busy is set.
        busy = false
        load()
      }.addOnFailureListener {
        if (!current(screen, request)) return@addOnFailureListener
        busy = false
        hasError = true
        render()
      }
  }

  private fun load() {
    val screen = view ?: return
    if (busy || !more || !CompanySession.isCurrent(company)) return
    // If the date has changed since the summary was read, paging restarts so the day filter and
    // the summary match the new day.
    if (today != LocalDate.now(zone).toString()) {
      refresh()
      return
    }
    // Reuses the generation rather than raising it, so a later refresh or a destroyed view still
    // discards this page.
    val request = generation
    busy = true
    hasError = false
    render()
    // Newest first by receivedAt; startAfter continues below the last document already held.
    FirebaseFirestore.getInstance().collection("companies").document(company.id)
      .collection("salesOrderMarkers").orderBy("receivedAt", Query.Direction.DESCENDING).limit(25)
      .let { query -> cursor?.let { query.startAfter(it) } ?: query }
      .get(Source.SERVER)
      .addOnSuccessListener {
        if (!current(screen, request)) return@addOnSuccessListener
        it.documents.forEach { document -> orders[document.id] = document }
        // An empty page keeps the previous cursor.
        cursor = it.documents.lastOrNull() ?: cursor
        // A full page of 25 means more may exist, and 24 or fewer ends paging; an exact multiple
        // of 25 costs one extra empty request.
        more = it.size() == 25
        loaded = true
        busy = false
        render()
      }.addOnFailureListener {
        if (!current(screen, request)) return@addOnFailureListener
        busy = false
        hasError = true
        render()
      }
  }

  private fun render() {
    val screen = view ?: return
    val rows = mutableListOf<SalesItem>()
    val date = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(zone)
    val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone)
    // Holds the last header emitted, so a header is added only when the date changes between
    // consecutive sales; sales without receivedAt get no header and an empty time.
    var day = ""
    var missing = false
    orders.values.forEach { order ->
      // Invoiced orders are only shown for the current day.
      if (order.getString("invoiceStatus") != "invoiced" || order.getString("day") == today) {
        // Set if any displayed order reports detailsUnavailable.
        missing = missing || order.getBoolean("detailsUnavailable") == true
        Sale.from(order).forEach { sale ->
          val instant = sale.receivedAt?.let(Instant::ofEpochMilli)
          val sectionDay = instant?.let(date::format).orEmpty()
          if (sectionDay.isNotEmpty() && sectionDay != day) {
            day = sectionDay
            rows += SalesItem.Header(day)
          }
          rows += SalesItem.Card(sale, instant?.let(time::format).orEmpty())
        }
      }
    }
    adapter.submitList(rows)
    // Inline progress covers later pages; the swipe spinner covers the first load.
    screen.findViewById<View>(R.id.salesProgress).visibility = if (busy && loaded) View.VISIBLE else View.GONE
    screen.findViewById<SwipeRefreshLayout>(R.id.salesSwipeRefresh).isRefreshing = busy && !loaded
    screen.findViewById<Button>(R.id.salesMore).also {
      it.text = getString(if (hasError) R.string.sales_retry else R.string.sales_load_more)
      it.isEnabled = !busy
      // Shown when idle and there is either another page to fetch or an error to retry.
      it.visibility = if (!busy && (more || hasError)) View.VISIBLE else View.GONE
    }
    screen.findViewById<TextView>(R.id.salesStatus).also {
      // Branches are checked in order: an error wins, busy blanks the text, and missing details
      // are reported only when rows exist.
      it.text = when {
        hasError -> getString(R.string.sales_load_failed)
        busy -> ""
        // Rows can be empty while pages remain, because invoiced orders from past days are
        // filtered out.
        rows.isEmpty() && more -> getString(R.string.sales_empty_more)
        rows.isEmpty() -> getString(R.string.sales_empty)
        missing -> getString(R.string.sales_missing_details)
        else -> ""
      }
      it.visibility = if (it.text.isEmpty()) View.GONE else View.VISIBLE
    }
  }

  override fun onDestroyView() {
    // Raising generation makes pending callbacks fail current, and clearing busy lets the next
    // view start a refresh.
    generation += 1
    busy = false
    super.onDestroyView()
  }
}
