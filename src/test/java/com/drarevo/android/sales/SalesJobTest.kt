package com.drarevo.android.sales

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drarevo.android.AppTest
import com.drarevo.android.MainActivity
import com.drarevo.android.R
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

class SalesJobTest : AppTest() {
    private val db get() = FirebaseFirestore.getInstance()
    private val markers get() = db.collection("companies/c-demo/salesOrderMarkers")
    private val tokyo = ZoneId.of("Asia/Tokyo")
    private lateinit var main: MainActivity

    /**
     * The fragment in mainFragmentContainer is looked up again on every call, so every helper
     * reads whichever fragment is shown at that moment.
     */
    private fun screen() = main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)!!.requireView()
    private fun list() = screen().findViewById<RecyclerView>(R.id.salesList)
    private fun items() = (list().adapter as SalesAdapter).currentList
    private fun cards() = items().filterIsInstance<SalesItem.Card>()
    /**
     * A hidden view reads as empty text, so a check such as shown(id) != "" passes only when the
     * view is visible and has text.
     */
    private fun shown(id: Int) = screen().findViewById<TextView>(id).run { if (visibility == View.VISIBLE) text.toString() else "" }
    private fun open() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnSales).performClick()
        // The screen counts as loaded once it shows either the more button (Load more or Retry) or
        // a status message.
        until("sales") { shown(R.id.salesMore) != "" || shown(R.id.salesStatus) != "" }
    }
    private fun status(sku: String): String {
        // RecyclerView binds holders only for rows near the viewport, so the card is first
        // scrolled to and its holder awaited. The result joins the source and invoice-status
        // labels with a space, e.g. "WooCommerce Invoice: processing".
        val position = items().indexOfFirst { it is SalesItem.Card && it.sale.sku == sku }
        list().scrollToPosition(position)
        until("row $sku") { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position)!!.itemView.run {
            findViewById<TextView>(R.id.saleSource).text.toString() + " " + findViewById<TextView>(R.id.saleInvoiceStatus).text
        }
    }

    // Job 15: orders in the summary's zone, pages of 25, invoiced ones only for today, day headers, labels, refresh.
    @Test
    fun salesOrdersList() {
        enterCompany()
        db.collection("companies/c-demo/salesSummary").document("current").update("timeZone", "Asia/Tokyo")
        // m2 is moved to today and m3 to yesterday, both counted in the Tokyo zone just set on the
        // summary.
        markers.document("m2").update("day", LocalDate.now(tokyo).toString())
        markers.document("m3").update("day", LocalDate.now(tokyo).minusDays(1).toString())
        val now = System.currentTimeMillis()
        // For i = 1..22, marker xi was received 2 h plus i minutes ago, so x1 (2 h 1 min ago) is
        // newest and x22 (2 h 22 min ago) is oldest. The invoice status cycles on i % 3: i=1 gives
        // processing, i=2 gives "" and i=3 gives partial.
        for (i in 1..22) markers.document("x$i").set(mapOf("receivedAt" to Date(now - 7_200_000 - i * 60_000L), "provider" to "woocommerce",
            "invoiceStatus" to listOf("partial", "processing", "")[i % 3], "items" to listOf(mapOf("sku" to "S$i", "quantity" to i))))
        open()
        until("first page") { cards().size == 25 } // the adapter diffs on a background thread
        // Expected page of 25: the two newest sample cards, then S1..S22 from newest to oldest,
        // then CAB-USB-C-1M.
        assertEquals(listOf("MUG-WHITE", "TEA-GREEN-50") + (1..22).map { "S$it" } + "CAB-USB-C-1M", cards().map { it.sale.sku })
        assertEquals("USB-C cable 1 m (invoiced)", cards().last().sale.name)
        // The first card's dateTime is m1's receivedAt formatted at minute precision in the Tokyo
        // zone.
        val received = await(markers.document("m1").get(Source.SERVER)).getTimestamp("receivedAt")!!.toDate().toInstant()
        assertEquals(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(tokyo).format(received), cards()[0].dateTime)
        // There is one header per distinct yyyy-MM-dd among the cards, in list order, and a header
        // comes before the first card.
        assertEquals(cards().map { it.dateTime.take(10) }.distinct(), items().filterIsInstance<SalesItem.Header>().map { it.date })
        assertEquals(SalesItem.Header(cards()[0].dateTime.take(10)), items()[0])
        assertEquals("WooCommerce Invoice: processing", status("S1"))
        assertEquals("WooCommerce Invoice: awaiting", status("S2"))
        assertEquals("WooCommerce Invoice: partly invoiced", status("S3"))
        assertEquals("Etsy Invoice: invoiced", status("CAB-USB-C-1M"))

        assertEquals("Load more", shown(R.id.salesMore))
        screen().findViewById<Button>(R.id.salesMore).performClick()
        // The second page adds exactly one card, and the button hides once nothing is left to
        // load.
        until("second page") { shown(R.id.salesMore) == "" && cards().size == 26 }
        assertEquals("Shop counter", cards().last().sale.source)
        assertEquals("Some orders have no item details.", shown(R.id.salesStatus))

        markers.document("new").set(mapOf("receivedAt" to Date(), "invoiceStatus" to "", "items" to listOf(mapOf("sku" to "NEW"))))
        // A swipe cannot be simulated, so the refresh listener is read from SwipeRefreshLayout's
        // private mListener field by reflection and called directly.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(screen().findViewById(R.id.salesSwipeRefresh)).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        until("refreshed") { cards().firstOrNull()?.sale?.sku == "NEW" }
        assertEquals(26, cards().size) // paging restarted: m3 and m4 wait for the next page
        assertEquals("Load more", shown(R.id.salesMore))
    }

    // Failure path: a failed read shows the message and Retry, which loads the list once reads work again.
    @Test
    fun failedLoadOffersRetry() {
        enterCompany()
        await(db.collection("companies/c-demo/members").document("u-owner").delete())
        open()
        assertEquals("Sales could not be loaded. Check your connection and retry.", shown(R.id.salesStatus))
        assertEquals("Retry", shown(R.id.salesMore))
        FirebaseFirestore.reset() // the sample data, membership included, is back
        screen().findViewById<Button>(R.id.salesMore).performClick()
        until("loaded") { cards().isNotEmpty() && shown(R.id.salesMore) == "" }
        assertEquals("Some orders have no item details.", shown(R.id.salesStatus))
    }

    private fun stored(fields: Map<String, Any?>): DocumentSnapshot {
        val document = db.collection("companies/c-demo/x").document()
        await(document.set(fields))
        return await(document.get(Source.SERVER))
    }

    // SalesSummary: zone fallback, channels only when exactly true, whole counts only, awaiting only when ready, day check.
    @Test
    fun salesSummaryRules() {
        enterCompany()
        // Today's date is taken in Europe/London because the invalid zone "Mars/Base" falls back
        // to it, as asserted below.
        val today = LocalDate.now(ZoneId.of("Europe/London")).toString()
        val fields = mapOf("timeZone" to "Mars/Base", "day" to today, "configured" to mapOf("ebay" to true, "etsy" to "true", "amazon" to true),
            "counts" to mapOf("ebay" to 3.0, "etsy" to 5, "amazon" to 2.5), "awaitingReady" to false, "awaitingCount" to 4)
        val summary = SalesSummary.from(stored(fields))
        assertEquals(ZoneId.of("Europe/London"), summary.zone)
        // Only ebay counts: etsy's flag is the string "true", not the boolean, and amazon's 2.5 is
        // not whole. That leaves 3.0, which is shown as "3".
        assertEquals("3", summary.todayText())
        assertNull(summary.awaitingCount)
        // A summary day other than today shows "0" instead of the stored counts.
        assertEquals("0", SalesSummary.from(stored(fields + ("day" to "2000-01-01"))).todayText())
        // When no channel is configured with exactly true, there is no today text at all.
        assertNull(SalesSummary.from(stored(fields + ("configured" to mapOf("ebay" to 1)))).todayText())
        // The awaiting count is only reported when awaitingReady is true, and a negative count is
        // dropped to null.
        assertEquals(4L, SalesSummary.from(stored(fields + ("awaitingReady" to true))).awaitingCount)
        assertNull(SalesSummary.from(stored(fields + mapOf("awaitingReady" to true, "awaitingCount" to -1))).awaitingCount)
    }

    // Sale.from: invoiceItems win unless empty, provider names, explicit source, whole quantities, one blank sale without items.
    @Test
    fun saleRules() {
        enterCompany()
        // "junk" is not a map and is skipped. A's 2.5 is not whole, so its quantity is null.
        val items = listOf(mapOf("sku" to "A", "quantity" to 2.5), "junk", mapOf("sku" to "B", "quantity" to 4))
        val fromItems = stored(mapOf("invoiceItems" to emptyList<Any>(), "items" to items, "provider" to "woocommerce"))
        // Ids number only the kept items: B is index :1 even though "junk" sat between A and B.
        assertEquals(listOf(Sale("${fromItems.id}:0", null, "A", "", null, "WooCommerce", ""), Sale("${fromItems.id}:1", null, "B", "", 4, "WooCommerce", "")),
            Sale.from(fromItems))
        // A non-empty invoiceItems list is used instead of items.
        assertEquals(listOf("I"), Sale.from(stored(mapOf("invoiceItems" to listOf(mapOf("sku" to "I")), "items" to items))).map { it.sku })
        // A document without any items still yields one sale with an empty sku, and an explicit
        // source wins over the provider name.
        val blank = Sale.from(stored(mapOf("source" to "Shop", "provider" to "ebay", "invoiceStatus" to "partial"))).single()
        assertEquals(listOf("", "Shop", "partial"), listOf(blank.sku, blank.source, blank.invoiceStatus))
        // An unrecognised provider gives an empty source.
        assertEquals("", Sale.from(stored(mapOf("provider" to "unknown"))).single().source)
    }
}
