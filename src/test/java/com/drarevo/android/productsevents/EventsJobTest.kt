/*
 * Robolectric test of the product events screen opened from home. It first makes the initial read
 * fail by deleting the owner's member record, then resets Firestore so the Retry button loads
 * data. It then follows paging, the SKU filter set by tapping a row's SKU, and the date range. The
 * range is set by writing into MaterialDatePicker's private dateSelector field through reflection
 * and pressing confirm. skus waits for an adapter count that includes header items before reading
 * the SKUs of the event items.
 */
package com.drarevo.android.productsevents

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drarevo.android.AppTest
import com.drarevo.android.R
import com.drarevo.android.openHome
import com.drarevo.android.row
import com.drarevo.android.shown
import com.drarevo.android.standInDoc
import com.google.android.material.datepicker.DateSelector
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import androidx.core.util.Pair as UiPair

class EventsJobTest : AppTest() {
    // Job 13: product events in pages of 6 with day headers, retry, load more, SKU filter and date range.
    @Test
    fun productEventsPageFilterAndRetry() {
        enterCompany()
        val home = openHome()
        // Without the member record the read is refused, so listStatus shows the permission error
        // and loadMore is relabelled Retry.
        await(standInDoc("companies/c-demo/members/u-owner").delete()) // the first read is refused
        home.findViewById<Button>(R.id.btnProductsCards).performClick()
        until("failure") { home.shown()?.view?.findViewById<Button>(R.id.loadMore)?.text == "Retry" }
        val view = home.shown()!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerViewEvents)
        val adapter = list.adapter as ListEventAdapter
        val more = view.findViewById<Button>(R.id.loadMore)
        assertEquals("Missing or insufficient permissions.", view.findViewById<TextView>(R.id.listStatus).text)
        // Counts include headers; with one header per event, 12 items are 6 events.
        fun skus(count: Int): List<String> {
            until("$count rows") { adapter.itemCount == count }
            return adapter.currentList.mapNotNull { (it as? EventItem.Event)?.event?.productSKU }
        }

        FirebaseFirestore.reset() // the server answers again
        // Retry goes through the same loadMore button.
        more.performClick()
        // Newest first, each a day apart, so each event has its own day header.
        assertEquals(listOf("MUG-BLACK", "CHG-65W", "MUG-WHITE", "CAB-USB-C-1M", "CHG-65W", "MUG-WHITE"), skus(12))
        assertEquals(6, adapter.currentList.count { it is EventItem.Header })
        assertEquals(View.GONE, view.findViewById<View>(R.id.listStatus).visibility)
        assertEquals("Load more", more.text)
        // The second page adds one event: 14 items are 7 events, and the button hides when no page
        // is left.
        more.performClick()
        assertEquals("CAB-USB-C-1M", skus(14).last())
        assertEquals(View.GONE, more.visibility)

        // Header and event items alternate, so positions 1, 3 and 5 are the first three events;
        // tapping an SKU filters by it.
        row(list, 5).findViewById<View>(R.id.textEventSKU).performClick() // MUG-WHITE of 3 days ago
        // Only the two MUG-WHITE events remain: 4 items with their headers.
        assertEquals(listOf("MUG-WHITE", "MUG-WHITE"), skus(4))
        assertEquals("SKU: MUG-WHITE", view.findViewById<TextView>(R.id.eventsSkuFilterText).text)
        view.findViewById<View>(R.id.eventsCloseSkuFilter).performClick()
        // Closing the filter brings back the first page of 12 items.
        skus(12)
        assertEquals(View.GONE, view.findViewById<View>(R.id.eventsSkuFilter).visibility)

        // The days of the events of 5 and 3 days ago, chosen in the app's date range picker.
        val zone = ZoneId.systemDefault()
        // Local dates, in the system zone, of 5 and 3 days ago.
        val (start, end) = listOf(5L, 3L).map { Instant.now().minus(it, ChronoUnit.DAYS).atZone(zone).toLocalDate() }
        val choose = view.findViewById<Button>(R.id.dateRangeChoose)
        choose.performClick()
        until("picker") { home.shown()!!.childFragmentManager.findFragmentByTag("eventsDatePicker")?.isResumed == true }
        @Suppress("UNCHECKED_CAST")
        val picker = home.shown()!!.childFragmentManager.findFragmentByTag("eventsDatePicker") as MaterialDatePicker<UiPair<Long, Long>>
        // The picker holds UTC-midnight millis, so each local date is converted at its UTC start
        // of day and keeps the same calendar day whatever the device zone.
        fun utc(day: LocalDate) = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        @Suppress("UNCHECKED_CAST") // the picker offers no public way to pick days but its calendar
        (MaterialDatePicker::class.java.getDeclaredField("dateSelector").apply { isAccessible = true }.get(picker) as DateSelector<UiPair<Long, Long>>)
            .setSelection(UiPair(utc(start), utc(end)))
        // Confirming applies the range; the events of 5, 4 and 3 days ago remain, 3 events with
        // headers in 6 items.
        picker.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        assertEquals(listOf("MUG-WHITE", "CAB-USB-C-1M", "CHG-65W"), skus(6))
        // The button shows both ISO dates joined by an en dash.
        assertEquals("$start – $end", choose.text)
        val clear = view.findViewById<View>(R.id.dateRangeClear)
        assertTrue(clear.isShown)
        clear.performClick()
        skus(12)
        assertEquals("All dates", choose.text)
    }
}
