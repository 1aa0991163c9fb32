/*
 * Holds one pending stock adjustment for a single SKU and turns it into a nested map through
 * draft.
 */
package com.drarevo.android.productslist

data class PendingAdjustment(
    val id: String,
    val date: String,
    val reference: String,
    val sku: String,
    val quantity: Long,
    val fifo: Double?,
    val source: String
) {
    /**
     * linkedMapOf keeps the keys in insertion order. The single entry in movements keeps fifo even
     * when it is null.
     */
    fun draft(): LinkedHashMap<String, Any?> = linkedMapOf(
        "reference" to reference,
        "adjustmentDate" to date,
        "movements" to listOf(
            linkedMapOf(
                "SKU" to sku,
                "quantity" to quantity,
                "adjustmentFIFO" to fifo,
                "adjustmentFIFOSource" to source
            )
        )
    )
}
