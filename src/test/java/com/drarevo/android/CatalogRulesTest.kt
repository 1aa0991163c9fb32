package com.drarevo.android

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.drarevo.android.productslist.ProductQuantityUtils
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

class CatalogRulesTest : AppTest() {
    private fun failure(task: com.google.android.gms.tasks.Task<*>): String {
        until("task completion") { task.isComplete }
        return (task.exception!!.cause ?: task.exception!!).message!!
    }

    // Rule: Catalog pages hold up to 50 (two reads of 25), hasMore only after a full second read; tag
    // pages come from the tag tree (50 children, appearances in two reads) or, without a tree, from parentTagId.
    @Test
    fun catalogPagesProductsAndTags() {
        val company = enterCompany()
        for (i in 0 until 60) await(standInDoc("companies/c-demo/products/B%02d".format(i)).set(mapOf("productTags" to listOf("Bulk"))))
        val first = await(Catalog.products(company, "Bulk", null))
        assertEquals(50, first.documents.size)
        assertTrue(first.hasMore)
        val second = await(Catalog.products(company, "Bulk", first.documents.last()))
        assertEquals((50 until 60).map { "B%02d".format(it) }, second.documents.map { it.id })
        assertFalse(second.hasMore)

        val children = (0..50).map { "T%02d".format(it) }
        children.forEach { await(standInDoc("companies/c-demo/tags/$it").set(mapOf("parentTagId" to "Bulk", "color" to "#123456"))) }
        await(standInDoc("companies/c-demo/settings/tagTree").set(mapOf("parents" to children.associateWith { "Bulk" } + ("Bulk" to null))))
        val tags = await(Catalog.tags(company, "Bulk", null, includeAppearance = true))
        assertEquals(children.take(50), tags.codes)
        assertTrue(tags.hasMore)
        assertEquals(50, tags.appearances.values.count { it.color == "#123456" })
        val rest = await(Catalog.tags(company, "Bulk", tags.codes.last()))
        assertEquals(listOf("T50"), rest.codes)
        assertFalse(rest.hasMore)

        await(standInDoc("companies/c-demo/settings/tagTree").delete())
        Catalog.clear()
        val roots = await(Catalog.tags(company, null, null, includeAppearance = true))
        assertEquals(listOf("Electronics", "Kitchen"), roots.codes)
        assertEquals("#8E24AA", roots.appearances["Kitchen"]?.color)
    }

    // Rule: code search matches the settings' SKU list and the code fields in the typed, upper and lower
    // case, one entry per product; product codes are distinct, sorted ignoring case, and a failed read is retried.
    @Test
    fun codeSearchAndProductCodes() {
        val company = enterCompany()
        assertEquals(listOf("CHG-65W"), await(Catalog.findProductCode(company, "x001abcdef")).map { it.sku })
        assertEquals(listOf("MUG-WHITE"), await(Catalog.findProductCode(company, "Mug-White")).map { it.sku })
        assertEquals(emptyList<String>(), await(Catalog.findProductCode(company, "012345678906")).map { it.sku })

        Catalog.clear()
        await(standInDoc("companies/c-demo/members/u-owner").delete())
        failure(Catalog.productCodes(company))
        FirebaseFirestore.reset()
        await(standInDoc("companies/c-demo/settings/products").set(mapOf("products_array" to listOf("b", " ", "A", "b", "C"))))
        assertEquals(listOf("A", "b", "C"), await(Catalog.productCodes(company)))
    }

    // Rule: a reported failure ends the pending operation; an unconfirmed save keeps it, and its retry
    // resends the same operation, which the server answers once, ignoring the new values.
    @Test
    fun pendingAdjustmentIsKeptUntilConfirmed() {
        val company = enterCompany()
        val app = RuntimeEnvironment.getApplication()
        assertEquals("Unknown SKU NO-SUCH.", failure(ProductQuantityUtils.save(app, company, "NO-SUCH", 1, null, "manual")))
        assertNull(ProductQuantityUtils.pending(app, company, "NO-SUCH"))

        val tea = standInDoc("companies/c-demo/products/TEA-GREEN-50")
        val save = ProductQuantityUtils.save(app, company, "TEA-GREEN-50", 6, 3.2, "productBuyPriceNet")
        await(tea.delete()) // gone before the saved product is read back
        assertEquals("The product is unavailable. Reopen the list.", failure(save))
        val pending = ProductQuantityUtils.pending(app, company, "TEA-GREEN-50")
        assertNotNull(pending)
        assertEquals(6L, pending!!.quantity)

        await(tea.set(mapOf("productQTY" to 70))) // 64 + 6, as the server left it
        assertEquals(70L, await(ProductQuantityUtils.save(app, company, "TEA-GREEN-50", 99, null, "manual")).quantity)
        assertEquals(70L, await(tea.get(Source.SERVER)).getLong("productQTY"))
        assertNull(ProductQuantityUtils.pending(app, company, "TEA-GREEN-50"))
    }

    // Rule: DateRangeFilter.constrain keeps whole local days, first midnight included, next one excluded;
    // a saved range ending after today is dropped and leaves the query as it is.
    @Test
    fun dateRangeKeepsWholeLocalDays() {
        enterCompany()
        val day = LocalDate.of(2025, 6, 1)
        val zone = ZoneId.systemDefault()
        val start = day.atStartOfDay(zone).toInstant()
        val next = day.plusDays(1).atStartOfDay(zone).toInstant()
        mapOf("before" to start.minusMillis(1), "first" to start, "last" to next.minusMillis(1), "after" to next).forEach { (id, at) ->
            await(standInDoc("companies/c-demo/checks/$id").set(mapOf("created" to Date.from(at))))
        }
        val checks = FirebaseFirestore.getInstance().collection("companies/c-demo/checks")
        fun filter(from: LocalDate, to: LocalDate) = DateRangeFilter(Fragment()).apply {
            restore(bundleOf("eventsStartDate" to from.toString(), "eventsEndDate" to to.toString()))
        }
        val oneDay = filter(day, day)
        assertTrue(oneDay.isActive)
        assertEquals(listOf("first", "last"), await(oneDay.constrain(checks).get(Source.SERVER)).documents.map { it.id }.sorted())
        val future = filter(LocalDate.now(), LocalDate.now().plusDays(1))
        assertFalse(future.isActive)
        assertEquals(4, await(future.constrain(checks).get(Source.SERVER)).size())
    }
}
