/*
 * Converts a Firestore document into an immutable to-do record. The caller supplies the scope; it
 * is not read from the document.
 */
package com.drarevo.android

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot

data class TodoItem(
    val id: String,
    val task: String,
    val completed: Boolean,
    val createdAt: Timestamp?,
    val updatedAt: Timestamp?,
    val scope: String = "private"
) {
    companion object {
        fun from(doc: DocumentSnapshot, scope: String = "private"): TodoItem {
            // A missing text field becomes an empty task, and a missing or null completed flag
            // counts as false.
            return TodoItem(
                id = doc.id,
                task = doc.getString("text").orEmpty(),
                completed = doc.getBoolean("completed") == true,
                createdAt = doc.getTimestamp("createdAt"),
                updatedAt = doc.getTimestamp("updatedAt"),
                scope = scope
            )
        }
    }
}
