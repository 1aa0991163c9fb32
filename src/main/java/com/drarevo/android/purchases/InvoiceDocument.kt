/*
 * Turns a Firestore invoice document into display rows: summary builds a header row, and
 * detailRows reuses it with a derived total and state, then adds either an empty-state row or one
 * row per position. Positions are read from a list of maps or, failing that, from comma-separated
 * strings, and both become Position values. Position derives net, VAT and total from stored
 * figures, falling back to arithmetic on unit prices. A missing number stays null through the
 * arithmetic helpers rather than turning into zero.
 */
package com.drarevo.android.purchases

import android.content.Context
import com.google.firebase.firestore.DocumentSnapshot
import com.drarevo.android.R

object InvoiceDocument {
    /**
     * Uses only the stored invoiceTotal, so the amount is blank when that field is absent.
     */
    fun summary(context: Context, document: DocumentSnapshot): DocumentRow {
        val currency = document.get("invoiceCurrency").text()
        return DocumentRow(
            id = document.id,
            title = documentTitle(context,
                R.string.invoice_title,
                document.get("invoiceNumber"),
                customerName(document)
            ),
            rightTitle = currencyAmount(document.get("invoiceTotal").number(), currency),
            subtitle = dateText(document.get("created")),
            details = "",
            reference = document.get("invoiceReference").text()
        )
    }

    fun detailRows(context: Context, document: DocumentSnapshot): List<DocumentRow> {
        // Structured positions win; the comma-separated legacy list is only read when they are missing or empty.
        val positions = (document.get("invoicePositionsData") as? List<*>)
            ?.takeIf { it.isNotEmpty() }
            ?.mapNotNull { (it as? Map<*, *>)?.let(::structuredPosition) }
            ?: (document.get("invoicePositions") as? List<*>)
                ?.mapNotNull { legacyPosition(it.text()) }
                .orEmpty()
        val currency = document.get("invoiceCurrency").text()
        // When invoiceTotal is missing, this sums the position totals that could be derived:
        // totals 10.0, null and 5.5 give 15.5. If none could be derived, total stays null.
        val total = document.get("invoiceTotal").number()
            ?: positions.mapNotNull(Position::total).sumIfPresent()
        return buildList {
            // Replaces the summary's amount with the derived total and adds the status, so the
            // detail header can differ from the list row.
            add(
                summary(context, document).copy(
                    id = "document",
                    rightTitle = currencyAmount(total, currency),
                    status = documentState(document, "invoiceState")
                )
            )
            // The header row is always added, so the list always has at least two rows.
            if (positions.isEmpty()) {
                add(
                    DocumentRow(
                        id = "empty",
                        title = context.getString(R.string.invoice_no_positions),
                        rightTitle = "",
                        subtitle = "",
                        details = ""
                    )
                )
            }
            // Ids come from the position index, so they shift if positions are reordered or
            // dropped.
            positions.forEachIndexed { index, position ->
                add(
                    DocumentRow(
                        id = "line-$index",
                        title = position.sku,
                        rightTitle = documentQuantity(context, position.quantity),
                        subtitle = position.name,
                        details = documentAmounts(context,
                            R.string.purchase_net to position.net,
                            R.string.invoice_vat to position.vat,
                            R.string.invoice_gross to position.total
                        ),
                        unitPrice = documentUnitPrice(position.unitNet, currency)
                    )
                )
            }
        }
    }

    private data class Position(
        val sku: String,
        val name: String,
        val unitNet: Double?,
        val quantity: Double?,
        val vatRate: Double?,
        val unitGross: Double?,
        val storedVat: Double?,
        val storedTotal: Double?
    ) {
        /**
         * Prefers stored total minus stored VAT (119 and 19 give 100), and uses unitNet times
         * quantity only if either is missing.
         */
        val net: Double? get() = difference(storedTotal, storedVat) ?: product(unitNet, quantity)
        /**
         * vatRate is a percentage: unitNet 10, rate 19 and quantity 2 give 10 × 0.19 × 2 = 3.8.
         */
        val vat: Double? get() = storedVat ?: product(product(unitNet, vatRate?.div(100)), quantity)
        /**
         * Without a stored total or gross price, unitNet 10 at rate 19 gives 11.9, times quantity
         * 2 gives 23.8.
         */
        val total: Double? get() = storedTotal
            ?: product(unitGross ?: product(unitNet, vatRate?.let { 1 + it / 100 }), quantity)
    }

    /**
     * For each field, the first key with a non-null value wins, even if that value is blank.
     */
    private fun structuredPosition(row: Map<*, *>) = Position(
        sku = (row["SKU"] ?: row["productSKU"]).text(),
        name = (row["desc"] ?: row["description"] ?: row["productName"]).text(),
        unitNet = row["salePriceNet"].number(),
        quantity = (row["QTY"] ?: row["quantity"]).number(),
        vatRate = row["vatRate"].number(),
        unitGross = row["gross"].number(),
        storedVat = row["vatValue"].number(),
        storedTotal = row["total"].number()
    )

    // Legacy format: the second field is the SKU, the last six fields are numbers and everything between is the name.
    private fun legacyPosition(value: String) = value.split(',').takeIf { it.size >= 9 }?.let { parts ->
        val numbers = parts.takeLast(6)
        // The six trailing numbers run in the order unitNet, vatRate, unitGross, quantity, VAT,
        // total. Inner commas are restored, so "1,A1,Widget, large,10,19,11.9,2,3.8,23.8" gives
        // the name "Widget, large". Lines with fewer than nine fields become null and are dropped
        // by the caller.
        Position(
            sku = parts[1].trim(),
            name = parts.subList(2, parts.size - 6).joinToString(",").trim(),
            unitNet = numbers[0].number(),
            quantity = numbers[3].number(),
            vatRate = numbers[1].number(),
            unitGross = numbers[2].number(),
            storedVat = numbers[4].number(),
            storedTotal = numbers[5].number()
        )
    }

    private fun customerName(document: DocumentSnapshot) = document.get("customerName").text()
        .ifBlank { document.get("customerFullName").text() }

    /**
     * A null amount gives an empty string, and a blank currency is left out so no stray space is
     * added.
     */
    private fun currencyAmount(value: Double?, currency: String) = value?.let {
        listOf(it.money(), currency).filter(String::isNotBlank).joinToString(" ")
    }.orEmpty()

    private fun difference(left: Double?, right: Double?) =
        if (left == null || right == null) null else left - right

    private fun product(left: Double?, right: Double?) =
        if (left == null || right == null) null else left * right

    /**
     * An empty list gives null rather than 0.0, so the header amount stays blank.
     */
    private fun List<Double>.sumIfPresent(): Double? = if (isEmpty()) null else sum()
}
