/*
 * Pairs a list of Firestore document snapshots with a hasMore flag.
 */
package com.drarevo.android

import com.google.firebase.firestore.DocumentSnapshot

data class ProductPage(
    val documents: List<DocumentSnapshot>,
    val hasMore: Boolean,
)
