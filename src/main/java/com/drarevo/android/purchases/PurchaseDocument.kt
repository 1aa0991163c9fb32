/*
 * Turns one purchase document snapshot into display rows: a header row built from the purchase
 * number, supplier, total, creation date and reference, followed by one row per position.
 * Positions are read from a list of maps or, as a fallback, parsed from comma-separated strings,
 * and both forms become the same private Position type. The header total prefers the stored
 * purchase total and otherwise sums the position totals.
 */
package com.drarevo.android.purchases

import android.content.Context
import com.google.firebase.firestore.DocumentSnapshot
import com.drarevo.android.R

/**
 * Maps purchase documents to display rows.
 * Structured positions are preferred; comma-separated positions are only read
 * when no structured positions are present.
 */
object PurchaseDocument {
    fun summary(context: Context, document: DocumentSnapshot) =
        DocumentRow(
            id = document.id,
            title = documentTitle(
                context,
                R.string.purchase_title,
                document.get("purchaseNumber"),
                supplierName(document),
            ),
            rightTitle = document.get("purchaseTotal").number().money(),
            subtitle = dateText(document.get("created")),
            "",
            reference = document.get("purchaseReference").text(),
        )

    fun detailRows(context: Context, document: DocumentSnapshot): List<DocumentRow> {
        val structured = document.get("purchasePositionsData") as? List<*>
        // A list that is present but empty also falls through to the string form. Entries that are
        // not maps are dropped silently.
        val positions = if (!structured.isNullOrEmpty()) {
            structured.mapNotNull { (it as? Map<*, *>)?.let(::structuredPosition) }
        } else {
            val raw = document.get("purchasePositions") as? List<*> ?: emptyList<Any>()
            // Each entry is converted with text() first, and any string that legacyPosition
            // rejects is skipped rather than failing the whole document.
            raw.mapNotNull { legacyPosition(it.text()) }
        }
        val status = documentState(document, "purchaseState")
        // Positions without a total count as zero, so totals of 10.0 and null sum to 10.0.
        val total = document.get("purchaseTotal").number() ?: positions.sumOf { it.total ?: 0.0 }
        return buildList {
            // Reuses the summary row but gives it the fixed id "document", the recomputed total
            // and the state.
            add(summary(context, document).copy(id = "document", rightTitle = total.money(), status = status))
            if (positions.isEmpty()) add(DocumentRow("empty", context.getString(R.string.purchase_no_positions), "", "", ""))
            positions.forEachIndexed { index, p ->
                val amounts = documentAmounts(context,
                    R.string.purchase_cost to p.cost,
                    R.string.purchase_net to p.net,
                    R.string.purchase_total to p.total,
                )
                // Row ids follow list order, as in "line-0" and "line-1".
                add(DocumentRow("line-$index", p.sku, documentQuantity(context, p.qty), p.name, amounts, unitPrice = documentUnitPrice(p.price, p.currency)))
            }
        }
    }

    /**
     * Each field tries its keys in order, and a key that is absent or holds null falls through to
     * the next one.
     */
    private fun structuredPosition(value: Map<*, *>) = Position(
        sku = (value["SKU"] ?: value["productSKU"]).text(),
        name = (value["name"] ?: value["productName"] ?: value["desc"] ?: value["description"]).text(),
        price = value["productInvoiceBuyPrice"].number(),
        currency = (value["currency"] ?: value["productInvoiceBuyCurrency"]).text(),
        cost = value["productBuyCosts"].number(),
        qty = (value["QTY"] ?: value["quantity"]).number(),
        net = value["buyPriceNet"].number(),
        storedTotal = value["total"].number(),
    )

    /**
     * Needs at least nine fields. Field 0 is ignored, field 1 is the SKU, and the last six are
     * price, currency, cost, quantity, net and total. Everything in between is joined back with
     * commas as the name, so "x,A1,Bolt, M6,2.5,EUR,0.1,4,2.6,10.4" gives the name "Bolt, M6".
     */
    private fun legacyPosition(value: String): Position? {
        val elements = value.split(',')
        if (elements.size < 9) return null
        val tail = elements.takeLast(6)
        return Position(elements[1].trim(), elements.subList(2, elements.size - 6).joinToString(",").trim(), tail[0].number(), tail[1].trim(), tail[2].number(), tail[3].number(), tail[4].number(), tail[5].number())
    }

    /**
     * Falls back to the full name when the short name is blank or missing.
     */
    private fun supplierName(document: DocumentSnapshot): String =
        document["supplierName"].text().ifBlank { document["supplierFullName"].text() }

    private data class Position(
        val sku: String,
        val name: String,
        val price: Double?,
        val currency: String,
        val cost: Double?,
        val qty: Double?,
        val net: Double?,
        val storedTotal: Double?,
    ) {
        /**
         * Without a stored total, this multiplies quantity by net, so 4 × 2.5 gives 10.0. It is
         * null if either value is missing.
         */
        val total: Double? get() = storedTotal ?: qty?.let { q -> net?.let { q * it } }
    }
}
