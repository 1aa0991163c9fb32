/*
 * Drives the home screen through three user jobs under Robolectric and provides helpers that other
 * test classes reuse. Each test enters the company through AppTest and opens MainActivity with
 * openHome. It then acts on the views and polls with until, because Firestore answers arrive on
 * background threads. shown finds the fragment in the main container, and row finds a list row
 * once it is scrolled into view. ScannerShadow replaces GmsBarcodeScanning.getClient when a test
 * asks for it. Its static value decides whether the real scanner runs or a scan returns that raw
 * value, and it is set before each click.
 */
package com.drarevo.android

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.drarevo.android.productslist.ProductDetailsFragment
import com.drarevo.android.productslist.ProductSearchResultsFragment
import com.drarevo.android.settings.SettingsActivity
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy

// Helpers shared by HomeJobsTest, ProductJobsTest, EventsJobTest and CatalogRulesTest.
/** A document of the Firestore stand-in by its path. */
internal fun standInDoc(path: String) =
    FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))

/** MainActivity as Android starts it for the entered company, once its sales counters are read. */
internal fun AppTest.openHome(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    // "n/a" is the counter's text before the sales summary is read, so a changed text means home
    // has loaded.
    until("home") { it.findViewById<TextView>(R.id.salesAwaitingCount).text != "n/a" }
}

/**
 * Null while the home panel itself is showing.
 */
internal fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)

internal fun AppTest.row(list: RecyclerView, position: Int): View {
    list.scrollToPosition(position)
    // The holder exists only after the layout pass that follows the scroll, so the test waits for
    // it.
    until("row $position") { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

class HomeJobsTest : AppTest() {
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // Job 7: home screen of a member whose read access lacks product events and who may not see returns.
    @Test
    fun homeShowsCompanyMenuPermittedButtonsAndLiveSalesCounters() {
        // Signs in first so the member document can be narrowed before the company is entered, and
        // entering then sees the reduced access.
        signIn(MEMBER, MEMBER_PASSWORD, MEMBER_SECRET)
        await(standInDoc("companies/c-demo/members/u-member").update("readAccess", listOf("products", "tags", "purchases", "invoices")))
        enterCompany(MEMBER, MEMBER_PASSWORD, MEMBER_SECRET)
        val home = openHome()
        assertEquals("Demo Trading Ltd", home.supportActionBar!!.title)
        assertEquals("2", home.text(R.id.salesTodayCount)) // eBay 1 + Etsy 1 + WooCommerce 0
        assertEquals("2", home.text(R.id.salesAwaitingCount))
        await(standInDoc("companies/c-demo/salesSummary/current").update("awaitingCount", 5))
        // The counter follows a later change to the summary document without reopening home.
        until("live counter") { home.text(R.id.salesAwaitingCount) == "5" }

        // With read access narrowed, home disables the buttons it keeps and hides purchases,
        // returns and invoices rather than disabling them.
        assertTrue(home.findViewById<Button>(R.id.btnProductsList).isEnabled)
        assertTrue(home.findViewById<Button>(R.id.btnInventoryCards).isEnabled)
        assertFalse(home.findViewById<Button>(R.id.btnProductsCards).isEnabled)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btnPurchases).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.btnReturns).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btnInvoices).visibility)

        val menu = RoboMenu(home)
        home.onCreateOptionsMenu(menu)
        // Both callbacks run, as the framework would run them before showing the menu.
        home.onPrepareOptionsMenu(menu)
        assertEquals(listOf("ToDo", "Settings", "Log out", "Version 1.20261128.2347"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        shadowOf(home).clickMenuItem(R.id.action_settings)
        // The settings item starts an activity instead of replacing a fragment.
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        shadowOf(home).clickMenuItem(R.id.action_todo)
        until("ToDo") { home.shown() is TodoFragment }
        assertEquals("ToDo", home.supportActionBar!!.title)
        assertEquals(View.GONE, home.findViewById<View>(R.id.homeSalesRow).visibility)
    }

    // Job 8: product search with suggestions; over-long, unknown, shared and single codes.
    @Test
    fun productSearchSuggestsAndOpensResultsOrDetails() {
        enterCompany()
        await(standInDoc("companies/c-demo/products/MUG-BLACK").update("barcodeValue", "4006381333931")) // MUG-WHITE's EAN too
        val home = openHome()
        val search = home.findViewById<SearchView>(R.id.searchViewProducts)
        // The field gets focus first, as it would for a user typing.
        search.findViewById<View>(androidx.appcompat.R.id.search_src_text).requestFocus()
        search.setQuery("mug", false)
        until("suggestions") { search.suggestionsAdapter.cursor?.count == 2 }
        val cursor = search.suggestionsAdapter.cursor
        // The test reads each suggestion's code from cursor column 1.
        assertEquals(listOf("MUG-BLACK", "MUG-WHITE"), (0 until 2).map { cursor.moveToPosition(it); cursor.getString(1) })

        // 129 characters is one over the limit, and the check answers at once without a query, so
        // no wait is needed.
        search.setQuery("x".repeat(129), true)
        assertEquals("The code is too long: at most 128 characters.", home.text(R.id.productSearchStatus))
        search.setQuery("NO-SUCH-CODE", true)
        until("not found") { home.text(R.id.productSearchStatus) == "No product has this code." }

        search.setQuery("4006381333931", true)
        // A code shared by two products opens the results list instead of one product's details.
        until("results") { home.shown()?.view?.findViewById<RecyclerView>(R.id.searchProductResults)?.adapter?.itemCount == 2 }
        assertTrue(home.shown() is ProductSearchResultsFragment)
        home.onBackPressedDispatcher.onBackPressed()
        until("home again") { home.shown() == null && home.findViewById<View>(R.id.homeSearchPanel).isShown }

        // Surrounding spaces and lower case still resolve to the single product, which opens its
        // details.
        search.setQuery(" cab-usb-c-1m ", true)
        until("details") { home.shown()?.view?.findViewById<TextView>(R.id.productQTYView)?.text == "42" }
        assertTrue(home.shown() is ProductDetailsFragment)
        assertEquals("CAB-USB-C-1M", home.shown()!!.requireView().findViewById<TextView>(R.id.productSKUView).text)
    }

    // Job 9: the real scanner first (it fails without Play services, and must not throw), then
    // GmsBarcodeScanning.getClient shadowed to hand back a scanned value; the rest is the app's.
    @Test
    @Config(shadows = [ScannerShadow::class])
    fun scannedCodeFeedsTheProductSearch() {
        enterCompany()
        val home = openHome()
        val scan = home.findViewById<View>(R.id.scanProductCode)
        // With no value the real scanner runs and fails, and the app must show a message rather
        // than throw.
        ScannerShadow.value = null
        scan.performClick()
        until("scan failed") { home.text(R.id.productSearchStatus) == "Scanning failed. Try again or type the code." }
        // The scan button is enabled again after a failure.
        assertTrue(scan.isEnabled)
        ScannerShadow.value = "  "
        scan.performClick()
        until("empty scan") { home.text(R.id.productSearchStatus) == "The scanned code is empty." }
        // The spaces are trimmed before searching, and the query field shows the trimmed code.
        ScannerShadow.value = " 5901234123457 " // EAN of CAB-USB-C-1M
        scan.performClick()
        until("details") { home.shown()?.view?.findViewById<TextView>(R.id.productSKUView)?.text == "CAB-USB-C-1M" }
        assertEquals("5901234123457", home.findViewById<SearchView>(R.id.searchViewProducts).query.toString())
    }

    companion object {
        const val MEMBER = "member@drarevo.test"
        const val MEMBER_PASSWORD = "Member-Pass-2026!"
        const val MEMBER_SECRET = "KRSXG5CTMVRXEZLU"
    }
}

/** Stands in for Play services' code scanner: every scan ends with [value]; with none, the real scanner runs. */
@Implements(GmsBarcodeScanning::class)
class ScannerShadow {
    companion object {
        var value: String? = null

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = if (value == null) Shadow.directlyOn(
            GmsBarcodeScanning::class.java, "getClient", ClassParameter.from(Context::class.java, context), ClassParameter.from(GmsBarcodeScannerOptions::class.java, options)
        ) else object : GmsBarcodeScanner {
            // The Barcode wraps a dynamic proxy of BarcodeSource: methods returning int give 0,
            // getRawValue gives value, and every other method gives null.
            override fun startScan(): Task<Barcode> = Tasks.forResult(Barcode(Proxy.newProxyInstance(
                BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)
            ) { _, method, _ -> if (method.returnType == Int::class.javaPrimitiveType) 0 else if (method.name == "getRawValue") value else null } as BarcodeSource))

            // No optional features are reported.
            override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        }
    }
}
