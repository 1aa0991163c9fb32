/*
 * Robolectric tests of the product screens opened from home: browsing categories, tags and
 * products, inventory cards, and a stock adjustment. Grid column counts go into the "UserSettings"
 * preferences, and the tag tree is written to Firestore before the screens open. list waits until
 * the shown fragment's RecyclerView holds the expected count, and texts then reads one TextView
 * from every row. The adjustment test also reads the operation ProductQuantityUtils keeps pending,
 * to check that a refused save is stored and is cleared once the retry succeeds.
 */
package com.drarevo.android.productslist

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drarevo.android.AppTest
import com.drarevo.android.MainActivity
import com.drarevo.android.R
import com.drarevo.android.openHome
import com.drarevo.android.row
import com.drarevo.android.shown
import com.drarevo.android.standInDoc
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ProductJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * commit writes synchronously, so the counts are stored before the screens read them.
     */
    private fun columns(vararg values: Pair<String, Int>) = app.getSharedPreferences("UserSettings", 0).edit()
        .apply { values.forEach { (key, n) -> putInt(key, n) } }.commit()

    /** The list of the fragment shown, once it holds [count] items. */
    private fun MainActivity.list(id: Int, count: Int): RecyclerView {
        // Pages arrive asynchronously, so this polls the count and then looks the view up again.
        until("$count items") { shown()?.view?.findViewById<RecyclerView>(id)?.adapter?.itemCount == count }
        return shown()!!.requireView().findViewById(id)
    }

    /**
     * Reads the given TextView from every adapter position in order.
     */
    private fun texts(list: RecyclerView, id: Int) = (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(id).text.toString() }

    /**
     * The product details dialog if the activity's fragment manager holds one; null once it has
     * closed.
     */
    private fun MainActivity.details(): ListProductDetailsDialogFragment? =
        supportFragmentManager.fragments.firstNotNullOfOrNull { it as? ListProductDetailsDialogFragment }

    // Job 10: categories -> tags -> products, with Load more, the search filter and grid columns from Settings.
    @Test
    fun browseCategoriesTagsAndProducts() {
        enterCompany()
        columns("gridSpanCountCategories" to 2, "gridSpanCountTags" to 4)
        // Each tag maps to its parent, null for a root. The roots are Electronics, Kitchen and R00
        // to R49, 52 in all: 50 on the first page, then 2 after Load more.
        val roots = mapOf("Electronics" to null, "Kitchen" to null, "Cables" to "Electronics", "Mugs" to "Kitchen", "Tea" to "Kitchen") +
            (0 until 50).associate { "R%02d".format(it) to null }
        await(standInDoc("companies/c-demo/settings/tagTree").set(mapOf("parents" to roots)))
        val home = openHome()
        home.findViewById<Button>(R.id.btnProductsList).performClick()
        var list = home.list(R.id.recyclerViewCategories, 50)
        assertTrue(home.shown() is ListCategoriesFragment)
        // The span comes from the "gridSpanCountCategories" setting written above.
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        val more = home.shown()!!.requireView().findViewById<Button>(R.id.loadMore)
        assertEquals("Load more", more.text)
        more.performClick()
        list = home.list(R.id.recyclerViewCategories, 52)
        assertEquals(View.GONE, more.visibility)
        home.shown()!!.requireView().findViewById<SearchView>(R.id.searchViewCategories).setQuery("KIT", false)
        // "KIT" leaves only Kitchen, so the search matches without regard to case.
        until("filtered") { list.adapter!!.itemCount == 1 }
        // Opens Kitchen, whose children in the tree are Mugs and Tea.
        row(list, 0).performClick()

        list = home.list(R.id.recyclerViewTags, 2)
        assertEquals(ListTagsFragment::class.java, home.shown()!!.javaClass)
        assertEquals(4, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Mugs", "Tea"), texts(list, R.id.buttonTag))
        // Opens Mugs; its products are listed in SKU order with their quantities.
        row(list, 0).performClick()

        list = home.list(R.id.recyclerViewProducts, 2)
        assertTrue(home.shown() is ListProductsFragment)
        assertEquals(listOf("MUG-BLACK", "MUG-WHITE"), texts(list, R.id.textProductSku))
        assertEquals(listOf("0", "120"), texts(list, R.id.textProductQty))
    }

    // Job 11: inventory cards; tag cards with their colour, stock cards coloured at the min and alert limits.
    @Test
    fun inventoryCardsShowTagsAndColouredStock() {
        enterCompany()
        // The setting asks for 9 columns; the assertion below expects the card grid to stop at 4.
        columns("gridSpanCountCards" to 9) // more than the 4 columns cards allow
        // Quantities set exactly at the limits check which colour a boundary value gets.
        await(standInDoc("companies/c-demo/products/CAB-HDMI-2M").update("productQTY", 20)) // = alert 20
        await(standInDoc("companies/c-demo/products/CHG-65W").update("productQTY", 4)) // = min 4
        val home = openHome()
        home.findViewById<Button>(R.id.btnInventoryCards).performClick()
        var cards = home.list(R.id.recyclerViewTags, 2)
        assertEquals(4, (cards.layoutManager as GridLayoutManager).spanCount)
        assertEquals("Inventory cards", home.supportActionBar!!.title)
        fun accent(i: Int) = (row(cards, i).findViewById<View>(R.id.inventoryTagAccent).background as ColorDrawable).color
        assertEquals(listOf("Electronics", "Kitchen"), texts(cards, R.id.inventoryCardCaption))
        assertEquals(Color.parseColor("#1E88E5"), accent(0))
        row(cards, 0).performClick()

        // Electronics holds two tag cards, Cables and Chargers, followed by three product cards.
        cards = home.list(R.id.recyclerViewTags, 5)
        assertEquals(listOf("Cables", "Chargers", "CAB-HDMI-2M", "CAB-USB-C-1M", "CHG-65W"), texts(cards, R.id.inventoryCardCaption))
        assertEquals(Color.parseColor("#FB8C00"), accent(1))
        // Tag cards show no quantity.
        assertEquals(View.GONE, row(cards, 1).findViewById<View>(R.id.inventoryCardQuantity).visibility)
        val colours = (2..4).map { (row(cards, it).findViewById<View>(R.id.inventoryCardQuantity).background as ColorDrawable).color }
        // 20 equals the alert limit and gets warning_yellow, 42 gets primary_dark, and 4 equals
        // the minimum and gets error_red. A quantity on a limit takes that limit's colour.
        assertEquals(listOf(R.color.warning_yellow, R.color.primary_dark, R.color.error_red).map { ContextCompat.getColor(home, it) }, colours)
        assertEquals(listOf("20", "42", "4"), (2..4).map { row(cards, it).findViewById<TextView>(R.id.inventoryCardQuantity).text.toString() })

        row(cards, 4).performClick()
        // The dialog loads the product asynchronously, so the test waits for the quantity set
        // above.
        until("product opened") { home.details()?.view?.findViewById<TextView>(R.id.productQTYView)?.text == "4" }
        assertEquals("CHG-65W", home.details()!!.requireView().findViewById<TextView>(R.id.productSKUView).text)
    }

    // Job 12: stock adjustment from the products list: +/- delta, FIFO suggestion and check, a failed
    // save kept as a pending operation, its retry, and the list updated by "productUpdated".
    @Test
    fun stockAdjustmentSavesThroughPendingOperationAndUpdatesList() {
        // The returned company is the key, with the SKU, for reading the pending operation.
        val company = enterCompany()
        val home = openHome()
        // Opens the Mugs product list directly instead of browsing to it.
        home.supportFragmentManager.beginTransaction()
            .replace(R.id.mainFragmentContainer, ListProductsFragment.newInstance("Mugs")).addToBackStack(null).commit()
        val list = home.list(R.id.recyclerViewProducts, 2)
        row(list, 1).performClick() // MUG-WHITE, 120
        until("loaded") { home.details()?.view?.findViewById<TextView>(R.id.productQTYView)?.text == "120" }
        val view = home.details()!!.requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        val fifo = view.findViewById<EditText>(R.id.fifoInput)
        val save = view.findViewById<Button>(R.id.buttonSave)
        assertEquals("1.8", fifo.text.toString())
        assertEquals("Suggested from productFIFO.", text(R.id.fifoHelp))
        // The FIFO field is hidden while the delta is 0 and appears once it is +1.
        assertFalse(view.findViewById<View>(R.id.fifoInputContainer).isShown)
        // +1 +1 −1 leaves a delta of 1, so the final quantity is 120 + 1 = 121.
        listOf(R.id.buttonPlus, R.id.buttonPlus, R.id.buttonMinus).forEach { view.findViewById<View>(it).performClick() }
        assertEquals("1", text(R.id.productQTYEditView))
        assertEquals("121", text(R.id.productFinalQTYView))
        assertTrue(view.findViewById<View>(R.id.fifoInputContainer).isShown)

        // An empty FIFO value stops the save with a field error before anything is sent.
        fifo.setText("")
        save.performClick()
        assertEquals("Enter a FIFO unit value greater than zero.", fifo.error)
        fifo.setText("2.5")
        // As in the other tests, removing the owner's member record makes the server refuse the
        // write.
        await(standInDoc("companies/c-demo/members/u-owner").delete()) // the server refuses the first save
        save.performClick()
        until("failed save") { save.text == "Retry save" }
        assertTrue(text(R.id.saveError).endsWith("Retry save to check the same operation."))
        // The quantity controls are locked while the operation is pending, so the retry checks the
        // same quantity and FIFO.
        assertFalse(view.findViewById<View>(R.id.buttonPlus).isEnabled)
        // The refused save is kept per company and SKU with its delta, FIFO and source.
        val operation = ProductQuantityUtils.pending(app, company, "MUG-WHITE")!!
        assertEquals(1L, operation.quantity)
        assertEquals(2.5, operation.fifo!!, 0.0)
        assertEquals("manual", operation.source)

        FirebaseFirestore.reset() // the server answers again, with its data
        save.performClick()
        // A successful retry closes the dialog.
        until("saved and closed") { home.details() == null }
        assertEquals(121L, await(standInDoc("companies/c-demo/products/MUG-WHITE").get(Source.SERVER)).getLong("productQTY"))
        // The adjustment document is stored under the operation's own id.
        assertTrue(await(standInDoc("companies/c-demo/adjustmentOperations/${operation.id}").get(Source.SERVER)).exists())
        // Once saved, the pending operation is gone.
        assertNull(ProductQuantityUtils.pending(app, company, "MUG-WHITE"))
        until("list updated") { row(list, 1).findViewById<TextView>(R.id.textProductQty).text == "121" }
    }
}
