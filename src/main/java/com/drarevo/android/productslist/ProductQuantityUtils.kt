/*
 * Saves a stock quantity change through a callable cloud function. The operation is kept in local
 * preferences until the server confirms it, so a retried save resends the same operation id. save
 * records or reuses the pending entry, calls the function, checks the reported failures and
 * successful SKUs, then rereads the product from the server. The entry is cleared when failures
 * are reported or after the reread succeeds, and any other error leaves it in place.
 */
package com.drarevo.android.productslist

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.functions.FirebaseFunctions
import com.drarevo.android.CompanyContext
import com.drarevo.android.CompanySession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object ProductQuantityUtils {

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("PendingAdjustments", Context.MODE_PRIVATE)

    // Pending operations are stored per user, company and product.
    private fun key(company: CompanyContext, sku: String): String =
        "${company.uid}:${company.id}:$sku"

    /**
     * Returns null when nothing is stored; a JSON null fifo comes back as null, and the SKU comes
     * from the argument.
     */
    fun pending(context: Context, company: CompanyContext, sku: String): PendingAdjustment? =
        preferences(context).getString(key(company, sku), null)?.let { stored ->
            val json = JSONObject(stored)
            PendingAdjustment(
                id = json.getString("id"),
                date = json.getString("date"),
                reference = json.getString("reference"),
                sku = sku,
                quantity = json.getLong("quantity"),
                fifo = if (json.isNull("fifo")) null else json.getDouble("fifo"),
                source = json.getString("source")
            )
        }

    fun save(
        context: Context,
        company: CompanyContext,
        sku: String,
        quantity: Long,
        fifo: Double?,
        source: String
    ): Task<Product> {
        // Rejects before touching storage when the company is no longer the active session or the
        // user may not adjust stock.
        if (!CompanySession.isCurrent(company) || !company.canAdjust()) {
            return Tasks.forException(IllegalStateException("You do not have permission to change stock."))
        }
        val prefs = preferences(context)
        val savedKey = key(company, sku)
        // An existing pending entry is reused with its stored id, date, reference and quantity, so
        // an interrupted save is retried as the same operation.
        val operation = pending(context, company, sku) ?: run {
            val now = Date()
            // The date is in UTC with a literal Z, and the reference uses the same instant and
            // time zone.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val date = dateFormat.format(now)
            val reference = SimpleDateFormat("'APP-'yyMMdd-HHmmss", Locale.US).apply {
                timeZone = dateFormat.timeZone
            }.format(now)
            PendingAdjustment(UUID.randomUUID().toString(), date, reference, sku, quantity, fifo, source)
                .also {
                    val stored = JSONObject()
                        .put("id", it.id)
                        .put("date", date)
                        .put("reference", it.reference)
                        .put("quantity", quantity)
                        .put("fifo", fifo ?: JSONObject.NULL)
                        .put("source", source)
                    // commit writes synchronously and returns false on failure, so nothing is sent
                    // unless the entry is stored.
                    if (!prefs.edit().putString(savedKey, stored.toString()).commit()) {
                        return Tasks.forException(
                            IllegalStateException("Could not save the pending operation. Try again.")
                        )
                    }
                }
        }
        // The client waits up to 540 seconds, which is nine minutes, for the callable in this
        // region.
        return FirebaseFunctions.getInstance("europe-west1")
            .getHttpsCallable("saveCompanyAdjustment").apply {
                setTimeout(540L, TimeUnit.SECONDS)
            }.call(
                mapOf(
                    "companyId" to company.id,
                    "operationId" to operation.id,
                    "draft" to operation.draft()
                )
            ).continueWithTask {
                // it.result rethrows a failed call and keeps the entry; a response that is not a
                // map with a failures list is also left retryable.
                val result = it.result.data as? Map<*, *>
                    ?: throw IllegalStateException("The operation returned an invalid response. Retry this save.")
                val failures = result["failures"] as? List<*>
                    ?: throw IllegalStateException("The operation returned an invalid response. Retry this save.")
                // Reported failures end this operation, so the entry is dropped and the messages
                // are thrown joined, e.g. "a; b".
                if (failures.isNotEmpty()) {
                    prefs.edit().remove(savedKey).commit()
                    throw IllegalStateException(failures.joinToString("; ") { item ->
                        (item as? Map<*, *>)?.get("message")?.toString() ?: "Stock was not updated."
                    })
                }
                val successfulSKUs = result["successfulSKUs"] as? List<*>
                // With no failures the SKU must still be listed as successful, otherwise the entry
                // stays for a retry.
                check(successfulSKUs?.contains(sku) == true) {
                    "The save is not confirmed. Retry this save."
                }
                // Source.SERVER bypasses the local cache, so the returned quantity comes from the
                // server.
                FirebaseFirestore.getInstance()
                    .collection("companies")
                    .document(company.id)
                    .collection("products")
                    .document(sku)
                    .get(Source.SERVER)
            }.continueWith { task ->
                val document = task.result
                check(document.exists()) { "The product is unavailable. Reopen the list." }
                prefs.edit().remove(savedKey).commit()
                Product.from(document)
            }
    }
}
