/*
 * Shows a paged, newest-first list of active documents of one type for the current company, read
 * from Firestore six at a time with an optional date-range constraint. Loaded rows build up in the
 * fragment's fields, so they survive view recreation. A refresh (first view, swipe, menu item or
 * filter change) restarts from the first page, while the More button appends the page after the
 * saved cursor. Each request records the filter generation and company it started with, and its
 * result is dropped if the view, the filter or the session has changed since. render is the only
 * place that turns the state flags into visible views.
 */
package com.drarevo.android.purchases

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.drarevo.android.CompanyContext
import com.drarevo.android.CompanySession
import com.drarevo.android.DateRangeFilter
import com.drarevo.android.MainActivity
import com.drarevo.android.R

class PurchasesFragment : Fragment(R.layout.fragment_purchases) {
    private val dateFilter = DateRangeFilter(this)
    /**
     * Keyed by document id, so a document fetched twice replaces its row in place and the list
     * keeps first-seen order.
     */
    private val rows = linkedMapOf<String, DocumentRow>()
    /**
     * Last snapshot of the latest non-empty page; the next append starts after it.
     */
    private var cursor: DocumentSnapshot? = null
    private var loaded = false
    private var more = false
    private var loading = false
    private var failed = false
    private var openedCompany: CompanyContext? = null
    /**
     * Increased on every filter change; a load compares its captured copy with this to discard
     * results meant for an older filter.
     */
    private var generation = 0

    internal val documentType get() = DocumentType.from(arguments)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dateFilter.restore(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        dateFilter.save(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val company = CompanySession.current
        // Page state lives on the fragment, not the view, so it is cleared only when the company
        // differs from the one the rows were loaded for.
        if (openedCompany != company) {
            resetPage()
            openedCompany = company
        }
        val adapter = DocumentRowsAdapter { id ->
            val current = CompanySession.current
            // The company is checked again at click time because the session can change after the
            // list was shown.
            if (current != null && current == openedCompany && CompanySession.isCurrent(current) && documentType.canRead(current)) {
                (activity as? MainActivity)?.openDocument(documentType, current.id, id)
            }
        }
        view.findViewById<RecyclerView>(R.id.purchasesList).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        val refresher = view.findViewById<SwipeRefreshLayout>(R.id.purchasesSwipeRefresh)
        refresher.isEnabled = true
        refresher.setColorSchemeResources(R.color.teal_accessible)
        refresher.setOnRefreshListener { load(view, adapter, refresh = true) }

        // Tied to the view lifecycle at RESUMED, so the menu item goes away with the view and is
        // not registered twice.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_purchases, menu)
            }
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId != R.id.purchasesMenuRefresh) return false
                load(view, adapter, refresh = true)
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        view.findViewById<Button>(R.id.purchasesMore).setOnClickListener { load(view, adapter, refresh = false) }
        // The generation is bumped before the reset so any request still in flight is ignored;
        // resetPage also clears loading, so the new load is not blocked by the old one.
        dateFilter.bind(view) {
            generation += 1
            resetPage()
            adapter.submitList(null)
            load(view, adapter, refresh = true)
        }
        // Returning to a view that already has data for the current company shows the cached rows
        // instead of querying again.
        if (loaded && CompanySession.isCurrent(company)) render(view, adapter) else load(view, adapter, refresh = true)
    }

    override fun onResume() {
        super.onResume()
        ((activity as? AppCompatActivity)?.supportActionBar)?.setTitle(documentType.listTitle)
    }

    private fun resetPage() {
        rows.clear()
        cursor = null
        loaded = false
        more = false
        loading = false
        failed = false
    }

    private fun load(view: View, adapter: DocumentRowsAdapter, refresh: Boolean) {
        // Only one request at a time; a refresh or More tap made while loading is ignored.
        if (loading) return
        val company = CompanySession.current
        // Without a current, readable company that matches the loaded one, the spinner stops and
        // the unavailable message is shown, and no query is sent.
        if (company == null || !CompanySession.isCurrent(company) || company != openedCompany || !documentType.canRead(company)) {
            view.findViewById<SwipeRefreshLayout>(R.id.purchasesSwipeRefresh).isRefreshing = false
            view.findViewById<TextView>(R.id.purchasesStatus).apply {
                setText(documentType.unavailable)
                visibility = View.VISIBLE
            }
            return
        }
        val scope = generation
        loading = true
        failed = false
        render(view, adapter)
        var query = FirebaseFirestore.getInstance()
            .collection("companies").document(company.id).collection(documentType.collection)
            .whereEqualTo(documentType.stateField, "active")
            .orderBy("created", Query.Direction.DESCENDING)
            .limit(PAGE_SIZE)
        query = dateFilter.constrain(query)
        // Example: the first page returns six documents and the cursor becomes the sixth, so
        // tapping More asks for the six after it.
        if (!refresh) cursor?.let { query = query.startAfter(it) }
        query.get(Source.SERVER).addOnSuccessListener { result ->
            // Results for a replaced view, an older filter or another company are dropped.
            if (this.view != view || scope != generation || !CompanySession.isCurrent(company)) return@addOnSuccessListener
            if (refresh) rows.clear()
            result.documents.forEach { rows[it.id] = documentType.summary(view.context, it) }
            // An empty appended page keeps the old cursor; an empty refresh clears it.
            cursor = result.documents.lastOrNull() ?: if (refresh) null else cursor
            // A full page is taken as a sign that more may exist, so with exactly six matching
            // documents More appears once and the next load returns nothing.
            more = result.size() == PAGE_SIZE.toInt()
            loaded = true
            loading = false
            render(view, adapter)
        }.addOnFailureListener { error ->
            if (this.view != view || scope != generation || !CompanySession.isCurrent(company)) return@addOnFailureListener
            // On permission denied the shown rows are wiped, so data the user can no longer read
            // does not stay on screen.
            if ((error as? FirebaseFirestoreException)?.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                rows.clear(); cursor = null; more = false
            }
            loading = false
            failed = true
            render(view, adapter)
        }
    }

    private fun render(view: View, adapter: DocumentRowsAdapter) {
        adapter.submitList(rows.values.toList())
        view.findViewById<SwipeRefreshLayout>(R.id.purchasesSwipeRefresh).isRefreshing = loading
        view.findViewById<View>(R.id.purchasesMore).visibility = if (!loading && more) View.VISIBLE else View.GONE
        val message = when {
            failed -> documentType.listFailed
            // Zero stands for no message, which hides the status text.
            loaded && rows.isEmpty() && !loading -> documentType.empty
            else -> 0
        }
        view.findViewById<TextView>(R.id.purchasesStatus).apply {
            if (message != 0) setText(message)
            visibility = if (message != 0) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        // Clears the flag so a request pending at destruction cannot block loads in the next view;
        // its late result is dropped by the view check.
        loading = false
        super.onDestroyView()
    }

    companion object {
        private const val PAGE_SIZE = 6L
        internal fun newInstance(type: DocumentType) = PurchasesFragment().apply {
            arguments = bundleOf(DocumentType.ARG_TYPE to type.name)
        }
    }
}
