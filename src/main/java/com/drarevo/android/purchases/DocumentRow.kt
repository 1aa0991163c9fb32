/*
 * Immutable value for one purchase list entry; a non-null reference makes it a header row.
 */
package com.drarevo.android.purchases

data class DocumentRow(
    val id: String,
    val title: String,
    val rightTitle: CharSequence,
    val subtitle: String,
    val details: CharSequence,
    val reference: String? = null,
    val status: String = "",
    val unitPrice: CharSequence = ""
)
