/*
 * Stores tasks in Firestore under either the signed-in user's document or the company's document,
 * chosen by a scope string. Listing pages come from query, new tasks from add, and completion
 * changes or removals from change. Both writers capture the session when called. They check it is
 * still current inside their asynchronous step, and the returned task fails if it is not.
 */
package com.drarevo.android

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.google.firebase.installations.FirebaseInstallations

object TaskStore {
    /**
     * Only the exact string "company" selects the company path; any other scope value falls back
     * to the user's own tasks.
     */
    private fun collection(scope: String = "private"): CollectionReference = FirebaseFirestore.getInstance()
        .collection(if (scope == "company") "companies" else "users")
        .document(if (scope == "company") CompanySession.require().id else CompanySession.require().uid)
        .collection("tasks")

    fun query(completed: Boolean, after: DocumentSnapshot?, scope: String = "private"): Query {
        var query = collection(scope).whereEqualTo("completed", completed)
            .orderBy("createdAt", Query.Direction.DESCENDING).limit(25)
        // Members other than owners and admins only see tasks assigned to them.
        if (scope == "company" && CompanySession.require().role !in listOf("owner", "admin")) {
            // Non-admin company members get this equality filter on top of the completed filter
            // and createdAt ordering.
            query = query.whereEqualTo("assigneeUid", CompanySession.require().uid)
        }
        // The last snapshot of the previous page continues the listing after it; null starts from
        // the newest task.
        after?.let { query = query.startAfter(it) }
        return query
    }

    fun add(text: String, scope: String = "private"): Task<DocumentSnapshot> {
        val boundSession = CompanySession.require()
        val document: DocumentReference = collection(scope).document()
        return FirebaseInstallations.getInstance().id.continueWithTask { installation ->
            val originDeviceId = if (installation.isSuccessful) installation.result else null
            // The document path was built from the earlier session, so a logout or account switch
            // meanwhile aborts instead of writing.
            check(CompanySession.isCurrent(boundSession)) { "Log in again." }
            val writes = mutableMapOf<String, Any?>(
                "text" to text, "dueDate" to null, "completed" to false,
                "assigneeUid" to null, "assigneeName" to "",
                "createdBy" to boundSession.uid,
                "createdAt" to FieldValue.serverTimestamp(), "updatedAt" to FieldValue.serverTimestamp(),
            )
            originDeviceId?.let { writes["originDeviceId"] = it }
            document.set(writes).continueWithTask {
                // Reading the result rethrows a failed write, so the read is skipped and the
                // returned task fails with that error.
                it.result
                // The server copy carries the resolved timestamps, including the updatedAt that
                // change later compares against.
                document.get(Source.SERVER)
            }
        }
    }

    fun change(item: TodoItem, completed: Boolean? = null): Task<Void?> {
        val boundSession = CompanySession.require()
        val document = collection(item.scope).document(item.id)
        return FirebaseFirestore.getInstance().runTransaction<Void?> { transaction ->
            check(CompanySession.isCurrent(boundSession)) { "Log in again." }
            val current = transaction.get(document)
            check(current.exists()) { "This task was deleted. Reopen the list." }
            // Any write since the item was loaded moves updatedAt, so a stale edit fails instead
            // of overwriting newer data.
            check(current.getTimestamp("updatedAt") == item.updatedAt) { "This task changed. Reopen the list." }
            // A null completion state means the task is removed.
            if (completed == null) {
                transaction.delete(document)
            } else {
                transaction.update(document, mapOf(
                    "completed" to completed,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ))
            }
            // The transaction has no result value; callers only learn whether it succeeded.
            null
        }
    }
}
