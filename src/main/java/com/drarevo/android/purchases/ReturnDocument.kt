/*
 * Turns a Firestore return document into display rows: a single summary row for lists, and a
 * detail list made of that summary followed by one row per returned position. Positions come from
 * a list of maps in the snapshot, and entries that are not maps are skipped. Each position's value
 * is its quantity times its FIFO price, and it is null when either of the two is missing.
 */
package com.drarevo.android.purchases

import android.content.Context
import com.google.firebase.firestore.DocumentSnapshot
import com.drarevo.android.R

internal object ReturnDocument {
    fun summary(context: Context, document: DocumentSnapshot): DocumentRow {
        // A blank short name falls back to the full name.
        val customer = document["customerName"].text().ifBlank {
            document["customerFullName"].text()
        }
        // A stored total is preferred; otherwise position values are summed, with missing values
        // counted as zero. Example: positions 2 × 3.5 and 1 × unknown give 7.0.
        val totalValue = document["returnTotal"].number() ?: positions(document).sumOf {
            it.value ?: 0.0
        }
        return DocumentRow(
            document.id,
            documentTitle(context, R.string.return_title, document["returnNumber"], customer),
            totalValue.money(),
            dateText(document["created"]),
            "",
            document["returnReference"].text()
        )
    }

    fun detailRows(context: Context, document: DocumentSnapshot): List<DocumentRow> {
        val items = positions(document)
        // The detail header reuses the summary with the fixed id "document" and the status taken
        // from returnState.
        val summary = summary(context, document).copy(
            id = "document",
            status = documentState(document, "returnState")
        )
        return buildList {
            add(summary)
            // A placeholder row keeps the detail list from showing only a header when there are no
            // positions.
            if (items.isEmpty()) {
                add(DocumentRow("empty", context.getString(R.string.return_no_positions), "", "", ""))
            }
            // Row ids come from list order ("line-0", "line-1", …), so they stay unique even when
            // SKUs repeat.
            items.forEachIndexed { index, position ->
                add(
                    DocumentRow(
                        "line-$index",
                        position.sku,
                        documentQuantity(context, position.quantity),
                        position.name,
                        documentAmounts(context, R.string.return_fifo_total to position.value),
                        unitPrice = documentAmounts(context, R.string.return_fifo to position.fifo)
                    )
                )
            }
        }
    }

    private fun positions(document: DocumentSnapshot): List<Position> {
        val values = document.get("returnPositionsData") as? List<*> ?: emptyList<Any>()
        return values.mapNotNull { value ->
            val position = value as? Map<*, *> ?: return@mapNotNull null
            Position(
                position["SKU"].text(),
                position["desc"].text(),
                position["QTY"].number(),
                position["returnFIFO"].number()
            )
        }
    }

    private data class Position(
        val sku: String,
        val name: String,
        val quantity: Double?,
        val fifo: Double?
    ) {
        /**
         * Example: quantity 4 and FIFO 2.5 give 10.0; a null in either gives null.
         */
        val value: Double? get() = quantity?.let { amount -> fifo?.let { amount * it } }
    }
}
