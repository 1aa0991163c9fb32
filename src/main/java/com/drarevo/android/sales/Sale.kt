/*
 * Turns one Firestore document into one or more Sale rows, one per line item. Fields at the
 * document level (received time, source and invoice status) are copied onto every row built from
 * that document.
 */
package com.drarevo.android.sales

import com.google.firebase.firestore.DocumentSnapshot
import kotlin.math.abs

data class Sale(
    val id: String,
    val receivedAt: Long?,
    val sku: String,
    val name: String,
    val quantity: Long?,
    val source: String,
    val invoiceStatus: String
) {
    companion object {
        fun from(document: DocumentSnapshot): List<Sale> {
            val invoiceItems = document.get("invoiceItems") as? List<*>
            val items = document.get("items") as? List<*>
            // Invoice items take priority over plain items. A missing or empty list falls through
            // to the other list.
            val linked = invoiceItems?.takeIf { it.isNotEmpty() }
                ?: items?.takeIf { it.isNotEmpty() }
            // Entries that are not maps are dropped. If nothing is left, a single empty map yields
            // one Sale with blank sku and name and a null quantity, so every document produces at
            // least one row.
            val mapItems = linked?.filterIsInstance<Map<*, *>>()?.takeIf { it.isNotEmpty() }
                ?: listOf(emptyMap<String, Any>())
            var source = document.getString("source").orEmpty()
            // A blank source falls back to a display name looked up by provider. An unknown or
            // missing provider leaves the source empty.
            if (source.isBlank()) {
                source = mapOf(
                    "ebay" to "eBay",
                    "etsy" to "Etsy",
                    "woocommerce" to "WooCommerce",
                    "amazon" to "Amazon MFN"
                )[document.getString("provider")].orEmpty()
            }
            // Each id appends the item index. For example, document abc with two items gives abc:0
            // and abc:1, so the rows from one document have distinct ids. A zero or negative
            // timestamp becomes null.
            return mapItems.mapIndexed { i, item ->
                Sale(
                    id = "${document.id}:$i",
                    receivedAt = document.getTimestamp("receivedAt")?.toDate()?.time
                        ?.takeIf { it > 0L },
                    sku = item["sku"] as? String ?: "",
                    name = item["name"] as? String ?: "",
                    // Only whole numbers that a double represents exactly become a quantity
                    quantity = (item["quantity"] as? Number)?.toDouble()
                        ?.takeIf { it.isFinite() && abs(it) <= 9.007199254740991E15 && it % 1.0 == 0.0 }
                        ?.toLong(),
                    source = source,
                    invoiceStatus = document.getString("invoiceStatus").orEmpty()
                )
            }
        }
    }
}
