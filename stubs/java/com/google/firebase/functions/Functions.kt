// Stand-in for Firebase's Cloud Functions client: the app's two callables, run in-process against the Auth and Firestore stand-ins.
//
// renewPasswordAccess: a password set within the last 365 days answers {allowed: true} and sets the
// account's passwordValidUntil claim (seconds) to that date plus 365 days; an older one answers {allowed: false}.
// saveCompanyAdjustment {companyId, operationId, draft: {movements: [{SKU, quantity, ...}]}}: adds each
// quantity to companies/{companyId}/products/{SKU}.productQTY, once per operationId (the answer is kept in
// companies/{companyId}/adjustmentOperations/{operationId} and given again), and answers
// {successfulSKUs, failures: [{message}]}.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Write
import java.util.concurrent.TimeUnit

class FirebaseFunctions private constructor(private val region: String) {
    fun getHttpsCallable(name: String) = HttpsCallableReference(region, name)

    companion object {
        // This stub builds a new instance on every call, whereas Firebase's getInstance gives back
        // the same cached instance for a given region.
        @JvmStatic fun getInstance(region: String) = FirebaseFunctions(region)
    }
}

class HttpsCallableReference internal constructor(private val region: String, private val name: String) {
    /** Accepted and ignored: the stand-in answers at once. */
    fun setTimeout(timeout: Long, units: TimeUnit) = Unit

    /**
     * The work runs on the calling thread and the returned Task is already complete, unlike
     * Firebase, whose call goes to the server and completes later.
     */
    fun call(data: Any?): Task<HttpsCallableResult> = try {
        val user = FirebaseAuth.getInstance().currentUser ?: throw FirebaseException("UNAUTHENTICATED: sign in first.")
        Tasks.forResult(HttpsCallableResult(when ("$region/$name") {
            "europe-west1/renewPasswordAccess" -> renewPasswordAccess(user)
            "europe-west1/saveCompanyAdjustment" -> saveCompanyAdjustment(user.uid, data as? Map<*, *>)
            else -> throw FirebaseException("NOT_FOUND: no function $name in $region.")
        }))
    } catch (e: Exception) {
        // Failures arrive as a plain FirebaseException with the code only in its message text,
        // whereas Firebase fails the task with a FirebaseFunctionsException that carries a code.
        Tasks.forException(e)
    }

    private fun renewPasswordAccess(user: FirebaseUser): Map<String, Boolean> {
        val validUntil = user.account.passwordSetAt + 365 * 86_400_000L
        if (validUntil <= System.currentTimeMillis()) return mapOf("allowed" to false)
        user.account.passwordValidUntil = validUntil / 1000
        return mapOf("allowed" to true)
    }

    private fun saveCompanyAdjustment(uid: String, data: Map<*, *>?): Any? {
        val company = data?.get("companyId") as? String
        val operation = data?.get("operationId") as? String
        val movements = ((data?.get("draft") as? Map<*, *>)?.get("movements") as? List<*>).orEmpty().map { it as? Map<*, *> }
        if (company.isNullOrBlank() || operation.isNullOrBlank() || movements.isEmpty() || '/' in company + operation) {
            throw FirebaseException("INVALID_ARGUMENT: companyId, operationId and draft.movements are needed.")
        }
        val db = FirebaseFirestore.getInstance()
        val base = "companies/$company"
        if (!db.read("$base/members/$uid").exists()) throw FirebaseException("PERMISSION_DENIED: not a member of this company.")
        val record = "$base/adjustmentOperations/$operation"
        synchronized(db) {
            db.read(record).takeIf { it.exists() }?.let { return it["result"] }
            val successful = mutableListOf<String>()
            val failures = mutableListOf<Map<String, String>>()
            val writes = movements.mapNotNull { movement ->
                val sku = movement?.get("SKU") as? String
                val quantity = (movement?.get("quantity") as? Number)?.toLong()
                val path = "$base/products/$sku"
                when {
                    sku.isNullOrBlank() || '/' in sku || quantity == null -> null.also { failures += mapOf("message" to "A movement needs a SKU and a whole quantity.") }
                    !db.read(path).exists() -> null.also { failures += mapOf("message" to "Unknown SKU $sku.") }
                    else -> {
                        successful += sku
                        val add: Write = { old, _ -> old!! + ("productQTY" to ((old["productQTY"] as? Number)?.toLong() ?: 0L) + quantity) }
                        path to add
                    }
                }
            }
            val result = mapOf("successfulSKUs" to successful, "failures" to failures)
            val keep: Write = { _, now -> mapOf("uid" to uid, "createdAt" to now, "result" to result) }
            db.commit(writes + (record to keep))
            return result
        }
    }
}

class HttpsCallableResult internal constructor(val data: Any?)
