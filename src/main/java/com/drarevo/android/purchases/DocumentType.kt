/*
 * Describes each kind of document screen, purchases, returns and invoices, as one enum entry. Each
 * entry holds its Firestore collection, the field read for its state, and the string resources for
 * titles, empty and error messages. summary and detailRows send each document to the matching
 * per-type builder. from() rebuilds the type from a Bundle written under ARG_TYPE.
 */
package com.drarevo.android.purchases

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import com.google.firebase.firestore.DocumentSnapshot
import com.drarevo.android.CompanyContext
import com.drarevo.android.R

internal enum class DocumentType(
    val collection: String,
    val stateField: String,
    @param:StringRes val listTitle: Int,
    @param:StringRes val detailTitle: Int,
    @param:StringRes val unavailable: Int,
    @param:StringRes val empty: Int,
    @param:StringRes val listFailed: Int,
    @param:StringRes val detailFailed: Int,
    @param:StringRes val notFound: Int
) {
    PURCHASE(
        "purchases", "purchaseState", R.string.purchases_title, R.string.purchase_title,
        R.string.purchases_unavailable, R.string.purchases_empty,
        R.string.purchases_load_failed, R.string.purchase_load_failed, R.string.purchase_not_found
    ),
    RETURN(
        "returns", "returnState", R.string.returns_title, R.string.return_title,
        R.string.returns_unavailable, R.string.returns_empty, R.string.returns_load_failed,
        R.string.return_load_failed, R.string.return_not_found
    ),
    INVOICE(
        "invoices", "invoiceState", R.string.invoices_title, R.string.invoice_title,
        R.string.invoices_unavailable, R.string.invoices_empty, R.string.invoices_load_failed,
        R.string.invoice_load_failed, R.string.invoice_not_found
    );

    /**
     * Both checks on the collection name must pass before the type counts as readable.
     */
    fun canRead(company: CompanyContext): Boolean =
        company.canUse(collection) && company.canRead(collection)

    /**
     * The when has no else branch, so adding an entry fails to compile until a branch is added
     * here and in detailRows.
     */
    fun summary(context: Context, document: DocumentSnapshot): DocumentRow = when (this) {
        PURCHASE -> PurchaseDocument.summary(context, document)
        RETURN -> ReturnDocument.summary(context, document)
        INVOICE -> InvoiceDocument.summary(context, document)
    }

    fun detailRows(context: Context, document: DocumentSnapshot): List<DocumentRow> = when (this) {
        PURCHASE -> PurchaseDocument.detailRows(context, document)
        RETURN -> ReturnDocument.detailRows(context, document)
        INVOICE -> InvoiceDocument.detailRows(context, document)
    }

    companion object {
        /**
         * Holds the entry's name, which from() matches exactly against the enum names.
         */
        const val ARG_TYPE = "documentType"
        /**
         * A missing Bundle, missing key or unknown name all fall back to PURCHASE instead of
         * failing.
         */
        fun from(arguments: Bundle?) =
            arguments?.getString(ARG_TYPE).let { name -> entries.firstOrNull { it.name == name } } ?: PURCHASE
    }
}
