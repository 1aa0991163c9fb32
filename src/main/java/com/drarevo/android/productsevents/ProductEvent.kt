/*
 * Turns one Firestore document into a ProductEvent, with a default for every field missing from
 * the document, so the companion's from always returns a complete record.
 */
package com.drarevo.android.productsevents

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot

data class ProductEvent(
    val created: Timestamp,
    val productSKU: String,
    val documentReference: String,
    val documentNumber: String,
    val productEventType: String,
    val oldQTY: Long,
    val inQTY: Long,
    val outQTY: Long,
    val newQTY: Long,
    val subject: String
) {
    companion object {
        /**
         * A missing timestamp becomes the epoch, missing strings become empty and missing counts
         * become zero. documentNumber is read untyped and converted with toString, so a stored
         * number 1042 yields "1042".
         */
        fun from(doc: DocumentSnapshot) = ProductEvent(
            created = doc.getTimestamp("created") ?: Timestamp(0, 0),
            productSKU = doc.getString("productSKU") ?: "",
            documentReference = doc.getString("documentReference") ?: "",
            documentNumber =  (doc["documentNumber"] ?: "").toString(),
            productEventType = doc.getString("productEventType") ?: "",
            oldQTY = doc.getLong("oldQTY") ?: 0,
            inQTY = doc.getLong("inQTY") ?: 0,
            outQTY = doc.getLong("outQTY") ?: 0,
            newQTY = doc.getLong("newQTY") ?: 0,
            subject = doc.getString("subject") ?: ""
        )
    }
}
