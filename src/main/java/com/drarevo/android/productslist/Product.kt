/*
 * Maps a Firestore product document to an immutable Product value, taking the SKU from the
 * document id rather than from a field.
 */
package com.drarevo.android.productslist

import com.google.firebase.firestore.DocumentSnapshot

data class Product(
    val sku: String,
    val description: String,
    val quantity: Long,
    val imageUrl: String,
    val minQuantity: Long = 0L,
    val alertQuantity: Long = 0L
) {
    companion object {
        /**
         * Missing fields fall back to an empty string or zero, so an incomplete document still
         * yields a Product.
         */
        fun from(document: DocumentSnapshot): Product {
            return Product(
                sku = document.id,
                description = document.getString("productName").orEmpty(),
                quantity = document.getLong("productQTY") ?: 0L,
                imageUrl = document.getString("image").orEmpty(),
                minQuantity = document.getLong("productMinQTY") ?: 0L,
                alertQuantity = document.getLong("productAlertQTY") ?: 0L
            )
        }
    }
}
