/*
 * Robolectric tests of the purchase, return and invoice screens and of the helpers that turn
 * Firestore documents into rows. purchase writes purchase documents dated at noon local time a
 * given number of days ago. screen, list, titles and row read the fragment in the main container
 * and wait for rows to be bound. The list test follows paging, the date filter and both refreshes,
 * then opens one document of each kind through open. The last two tests store documents under
 * companies/c-demo/x and read them back from the server, so the helpers get real DocumentSnapshot
 * objects.
 */
package com.drarevo.android.purchases

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drarevo.android.AppTest
import com.drarevo.android.MainActivity
import com.drarevo.android.R
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.RangeDateSelector
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date

class DocumentsJobTest : AppTest() {
    private val documents get() = FirebaseFirestore.getInstance().collection("companies/c-demo/purchases")
    private lateinit var main: MainActivity

    /**
     * Noon local time keeps created on the intended local day, so the row subtitle and a one-day
     * filter match LocalDate.now().minusDays(daysAgo).
     */
    private fun purchase(number: Int, daysAgo: Long, state: String = "active") = documents.document("p$number").set(mapOf(
        "purchaseState" to state, "purchaseNumber" to number, "supplierName" to "S$number", "purchaseReference" to "",
        "created" to Date.from(LocalDate.now().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant())))

    private fun screen() = main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)!!
    private fun list() = screen().requireView().findViewById<RecyclerView>(R.id.purchasesList)
    /**
     * Titles come from the adapter's current list, so rows that are not laid out count too.
     */
    private fun titles() = (list().adapter as DocumentRowsAdapter).currentList.map { it.title }
    /**
     * Scrolls first, because a view holder exists only once its row is bound after layout; found
     * keeps the view the poll saw.
     */
    private fun row(i: Int): View {
        list().scrollToPosition(i)
        var found: View? = null
        until("row $i") { list().findViewHolderForAdapterPosition(i)?.itemView.also { found = it } != null }
        return found!!
    }
    /**
     * Returns "(hidden)" when the view or its direct parent is not VISIBLE, so assertions can tell
     * an empty field from a hidden one.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).run { if (visibility == View.VISIBLE && (parent as View).visibility == View.VISIBLE) text.toString() else "(hidden)" }
    /**
     * Opens a list from home, taps the row with the given title and waits until PurchaseFragment
     * shows more than its header row.
     */
    private fun open(button: Int, title: String) {
        main.findViewById<Button>(button).performClick()
        until(title) { title in titles() }
        row(titles().indexOf(title)).performClick()
        until("document rows") { screen() is PurchaseFragment && titles().size > 1 }
    }

    // Job 14: purchase, return and invoice lists (active, newest first, pages of 6, date filter, refresh) and their rows.
    @Test
    fun documentListsAndRows() {
        enterCompany()
        // Purchase n is created n days ago. In the newest-first order, the existing 0042 from 5
        // days ago falls between 4 and 6, and 7 goes to the second page.
        listOf(1L, 2, 3, 4, 6, 7).forEach { purchase(it.toInt(), it) }
        // Archived, so it must not appear although it is one of the newest.
        purchase(8, 1, "archived")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnPurchases).performClick()
        until("first page") { screen() is PurchasesFragment && titles().size == 6 }
        assertEquals(listOf("0001 · S1", "0002 · S2", "0003 · S3", "0004 · S4", "0042 · Cable Supply GmbH", "0006 · S6"), titles())
        val more = screen().requireView().findViewById<Button>(R.id.purchasesMore)
        more.performClick()
        until("second page") { titles().size == 7 && more.visibility == View.GONE }
        assertEquals("0007 · S7", titles().last())
        // The first row's subtitle is the created date of purchase 1.
        assertEquals(LocalDate.now().minusDays(1).toString(), row(0).text(R.id.purchaseRowSubtitle))

        // Date filter: one day, then cleared.
        screen().requireView().findViewById<Button>(R.id.dateRangeChoose).performClick()
        var picker: MaterialDatePicker<*>? = null
        until("picker") { (screen().childFragmentManager.findFragmentByTag("eventsDatePicker") as? MaterialDatePicker<*>)?.also { picker = it }?.view != null }
        // UTC midnight of the local day two days ago, used as both ends, leaves only purchase 2.
        val day = LocalDate.now().minusDays(2).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        (MaterialDatePicker::class.java.getDeclaredField("dateSelector").apply { isAccessible = true }.get(picker) as RangeDateSelector)
            .setSelection(androidx.core.util.Pair(day, day))
        picker!!.requireView().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        until("filtered") { titles() == listOf("0002 · S2") }
        screen().requireView().findViewById<Button>(R.id.dateRangeClear).performClick()
        until("unfiltered") { titles().size == 6 }

        // Pull and menu refresh show documents added since.
        purchase(9, 0)
        // Calls the private refresh listener by reflection, the same callback a pull would
        // trigger.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(screen().requireView().findViewById(R.id.purchasesSwipeRefresh)).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        until("pulled") { titles().first() == "0009 · S9" }
        // p9 is deleted and p10 added, so the menu refresh must show both changes.
        documents.document("p9").delete(); purchase(10, 0)
        shadowOf(main).clickMenuItem(R.id.purchasesMenuRefresh)
        until("menu refresh") { titles().first() == "0010 · S10" && "0009 · S9" !in titles() }

        // One purchase: header with amount, status and date, then rows with quantity, unit price and amounts.
        open(R.id.btnPurchases, "0042 · Cable Supply GmbH")
        // Row 0 is the document header; its subtitle is hidden while the reference shows.
        row(0).run {
            assertEquals("310.50", text(R.id.purchaseRowAmount))
            assertEquals("Active", text(R.id.purchaseRowStatus))
            assertEquals(LocalDate.now().minusDays(5).toString(), text(R.id.purchaseRowStatusDate))
            assertEquals("(hidden)", text(R.id.purchaseRowSubtitle))
            assertEquals("PO-2026-042", text(R.id.purchaseRowReference))
        }
        // A position row: net 2.10 + 0.25 = 2.35 and total 100 × 2.35 = 235.00.
        row(1).run {
            assertEquals("CAB-USB-C-1M Qty 100 USB-C cable 1 m 2.10 EUR",
                listOf(R.id.purchaseRowTitle, R.id.purchaseRowAmount, R.id.purchaseRowSubtitle, R.id.purchaseRowUnitPrice).joinToString(" ") { text(it) })
            assertEquals("Costs 0.25 · Net 2.35 · Total 235.00", text(R.id.purchaseRowDetails))
        }
        // Two backs leave the document and then the list, returning to home where the next button
        // is.
        main.onBackPressedDispatcher.onBackPressed(); main.onBackPressedDispatcher.onBackPressed()
        open(R.id.btnReturns, "0007 · Jane Smith")
        assertEquals("3.60", row(0).text(R.id.purchaseRowAmount))
        // Value 2 × 1.80 = 3.60, which is also the return's header amount.
        assertEquals("Qty 2 FIFO 1.80 Value 3.60", row(1).run { "${text(R.id.purchaseRowAmount)} ${text(R.id.purchaseRowUnitPrice)} ${text(R.id.purchaseRowDetails)}" })
        main.onBackPressedDispatcher.onBackPressed(); main.onBackPressedDispatcher.onBackPressed()
        open(R.id.btnInvoices, "0318 · Bistro Verde")
        assertEquals("69.60 GBP", row(0).text(R.id.purchaseRowAmount))
        // Net 12 × 4.00 = 48.00, VAT 9.60 and gross 57.60, with the invoice currency after prices.
        assertEquals("Qty 12 4.00 GBP Net 48.00 · VAT 9.60 · Gross 57.60", row(1).run { "${text(R.id.purchaseRowAmount)} ${text(R.id.purchaseRowUnitPrice)} ${text(R.id.purchaseRowDetails)}" })
    }

    /**
     * Writes the fields, then reads them back from the server so the snapshot holds what was
     * stored.
     */
    private fun stored(id: String, fields: Map<String, Any?>): DocumentSnapshot {
        val document = FirebaseFirestore.getInstance().collection("companies/c-demo/x").document(id)
        await(document.set(fields))
        return await(document.get(Source.SERVER))
    }

    /**
     * Joins the row fields with "|", so an empty field shows as two adjacent bars.
     */
    private fun DocumentRow.line() = listOf(title, rightTitle, subtitle, unitPrice, details).joinToString("|")

    // DocumentText helpers: number padding and fallback title, "failed" winning, amounts skipping nulls.
    @Test
    fun documentTextRules() {
        enterCompany()
        val context = RuntimeEnvironment.getApplication()
        // The number is padded to four digits (7 to "0007"), a longer one stays whole, a blank
        // name leaves the number alone, and a blank number gives the plain string "Return".
        assertEquals("0007 · A", documentTitle(context, R.string.return_title, 7L, "A"))
        assertEquals("12345", documentTitle(context, R.string.return_title, 12345, " "))
        assertEquals("Return", documentTitle(context, R.string.return_title, " ", ""))
        // A failed processingStatus wins over an active state; without a state field, "done" gives
        // Done.
        assertEquals("Failed", documentState(stored("a", mapOf("purchaseState" to "active", "processingStatus" to "failed")), "purchaseState"))
        assertEquals("Done", documentState(stored("b", mapOf("processingStatus" to "done")), "purchaseState"))
        // Null amounts are left out, so only "Net 2.00" remains.
        assertEquals("Net 2.00", documentAmounts(context, R.string.purchase_cost to null, R.string.purchase_net to 2.0, R.string.purchase_total to null).toString())
        assertEquals("", documentUnitPrice(null, "EUR").toString())
        // 2.50 prints as "2.5", without the trailing zero.
        assertEquals("Qty 2.5", documentQuantity(context, 2.50).toString())
    }

    // Document mappings: structured positions win over legacy ones, legacy names keep commas, totals fall back to lines.
    @Test
    fun documentMappingRules() {
        enterCompany()
        val context = RuntimeEnvironment.getApplication()
        // In this legacy line the name "Mug, white" contains a comma yet stays whole; price 2.10
        // EUR, costs 0.25, quantity 3 and net 2.5 give a total of 3 × 2.50 = 7.50.
        val legacy = listOf("1,SKU-A,Mug, white,2.10,EUR,0.25,3,2.5,")
        // An empty structured list falls back to the legacy strings.
        val purchase = PurchaseDocument.detailRows(context, stored("p", mapOf("purchasePositionsData" to emptyList<Any>(), "purchasePositions" to legacy)))
        assertEquals("7.50", purchase[0].rightTitle)
        assertEquals("SKU-A|Qty 3|Mug, white|2.10 EUR|Costs 0.25 · Net 2.50 · Total 7.50", purchase[1].line())
        // A non-empty structured list wins over the legacy strings; the "junk" entry is skipped,
        // so only line-0 follows the header.
        val structured = PurchaseDocument.detailRows(context, stored("q", mapOf("purchasePositionsData" to listOf(mapOf("SKU" to "B", "QTY" to 1), "junk"), "purchasePositions" to legacy)))
        assertEquals(listOf("document", "line-0"), structured.map { it.id })
        assertEquals("B", structured[1].title)
        // The value is 2 × 3.5 = 7.00; N has no returnFIFO, so its FIFO and value fields stay
        // empty.
        val returned = ReturnDocument.detailRows(context, stored("r", mapOf("returnPositionsData" to listOf(mapOf("SKU" to "M", "QTY" to 2, "returnFIFO" to 3.5), mapOf("SKU" to "N", "QTY" to 1)))))
        assertEquals("7.00", returned[0].rightTitle)
        assertEquals("N|Qty 1|||", returned[2].line())
        // Price 10, VAT rate 19 and quantity 2 give net 20.00, VAT 3.80 and gross 23.80, all in
        // invoiceCurrency.
        val invoice = InvoiceDocument.detailRows(context, stored("i", mapOf("invoiceCurrency" to "GBP", "invoicePositions" to listOf("1,SKU-C,Tea,10,19,,2,,"))))
        assertEquals("23.80 GBP", invoice[0].rightTitle)
        assertEquals("SKU-C|Qty 2|Tea|10.00 GBP|Net 20.00 · VAT 3.80 · Gross 23.80", invoice[1].line())
        // An invoice without positions gets a placeholder row and an empty header amount.
        assertEquals(context.getString(R.string.invoice_no_positions), InvoiceDocument.detailRows(context, stored("e", emptyMap()))[1].title)
        assertEquals("", InvoiceDocument.detailRows(context, stored("e", emptyMap()))[0].rightTitle)
    }
}
