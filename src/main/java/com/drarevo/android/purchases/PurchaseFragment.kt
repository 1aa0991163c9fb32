/*
 * Shows the detail rows of a single document whose type, company id and document id come from the
 * fragment arguments. Each load checks the session and the id, then reads
 * companies/{company}/{type collection}/{id} from the server. It fills the adapter or shows a
 * not-found or failure message. The bottom button is relabelled as a retry that repeats the same
 * load.
 */
package com.drarevo.android.purchases

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.drarevo.android.CompanySession
import com.drarevo.android.R

/** Loads one permitted document by a collection-local identifier and shows its details. */
class PurchaseFragment : Fragment(R.layout.fragment_purchases) {
    companion object {
        private const val COMPANY = "companyId"; private const val DOCUMENT = "documentId"
        internal fun newInstance(type: DocumentType, companyId: String, id: String) =
            PurchaseFragment().apply { arguments = bundleOf(DocumentType.ARG_TYPE to type.name, COMPANY to companyId, DOCUMENT to id) }
    }
    /**
     * Re-read from the arguments on every access, so it always matches the arguments set by
     * newInstance.
     */
    private val documentType: DocumentType get() = DocumentType.from(arguments)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = DocumentRowsAdapter(true)
        view.findViewById<RecyclerView>(R.id.purchasesList).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        // On failure, the same button calls load again with the same view and adapter.
        view.findViewById<Button>(R.id.purchasesMore).apply { setText(R.string.sales_retry); setOnClickListener { load(view, adapter) } }
        load(view, adapter)
    }

    override fun onResume() { super.onResume(); (activity as? AppCompatActivity)?.supportActionBar?.setTitle(documentType.detailTitle) }

    private fun load(screen: View, adapter: DocumentRowsAdapter) {
        val session = CompanySession.current; val id = arguments?.getString(DOCUMENT)
        val more = screen.findViewById<Button>(R.id.purchasesMore); val progress = screen.findViewById<View>(R.id.purchasesProgress)
        val status = screen.findViewById<TextView>(R.id.purchasesStatus)
        // Refuses to load if the session is missing or no longer current, belongs to a company
        // other than the argument, or lacks read permission for this type. It also refuses an id
        // that is blank or contains '/', so the id can only name a document directly inside the
        // collection. In these cases the retry button stays hidden.
        if (session == null || !CompanySession.isCurrent(session) || session.id != arguments?.getString(COMPANY) || !documentType.canRead(session) || id.isNullOrBlank() || id.contains('/')) {
            status.setText(documentType.unavailable); status.visibility = View.VISIBLE; more.visibility = View.GONE; return
        }
        more.visibility = View.GONE; status.visibility = View.GONE; progress.visibility = View.VISIBLE
        // Source.SERVER skips the local cache, so an offline device goes to the failure branch.
        FirebaseFirestore.getInstance().collection("companies").document(session.id).collection(documentType.collection).document(id)
            .get(Source.SERVER).addOnSuccessListener { document ->
                if (view != screen || !CompanySession.isCurrent(session)) return@addOnSuccessListener
                progress.visibility = View.GONE
                // Clears any rows from an earlier load before showing the not-found message.
                if (!document.exists()) { adapter.submitList(emptyList()); status.setText(documentType.notFound); status.visibility = View.VISIBLE }
                else adapter.submitList(documentType.detailRows(screen.context, document))
            }.addOnFailureListener {
                if (view != screen || !CompanySession.isCurrent(session)) return@addOnFailureListener
                // Only the failure branch shows the retry button again.
                progress.visibility = View.GONE; more.visibility = View.VISIBLE
                status.setText(documentType.detailFailed); status.visibility = View.VISIBLE
            }
    }
}
