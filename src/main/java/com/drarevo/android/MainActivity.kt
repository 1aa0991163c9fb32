package com.drarevo.android

import android.Manifest
import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Lifecycle
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.drarevo.android.notifications.SalesPush
import com.drarevo.android.notifications.TodoPush
import com.drarevo.android.productsevents.ProductsEventsFragment
import com.drarevo.android.productslist.ListCategoriesFragment
import com.drarevo.android.productslist.ListTagsFragment
import com.drarevo.android.productslist.Product
import com.drarevo.android.productslist.ProductDetailsFragment
import com.drarevo.android.productslist.ProductSearchResultsFragment
import com.drarevo.android.purchases.DocumentType
import com.drarevo.android.purchases.PurchaseFragment
import com.drarevo.android.purchases.PurchasesFragment
import com.drarevo.android.sales.SalesFragment
import com.drarevo.android.sales.SalesSummary
import java.time.Duration
import java.time.ZonedDateTime

class MainActivity : BaseActivity() {
    /**
     * True only between onStart and onStop; updateSalesListener attaches the Firestore listener
     * only while this holds, so no snapshots are handled while the activity is stopped.
     */
    private var activityStarted = false
    private lateinit var btnProductsList: Button
    private lateinit var btnProductsEvents: Button
    /**
     * Keyed by document type; updateNavigationUi sets each button's visibility separately from
     * that type's canRead check.
     */
    private lateinit var documentButtons: Map<DocumentType, Button>
    private lateinit var fragmentContainer: FragmentContainerView
    private lateinit var homeInventoryActions: View
    private lateinit var homeSalesRow: View
    private lateinit var homeSearchPanel: View
    private lateinit var productSearch: SearchView
    private lateinit var scanProductCode: ImageButton
    private lateinit var suggestions: SimpleCursorAdapter
    /**
     * Results waiting to be opened, set by a suggestion click or a successful lookup.
     * cancelProductSearch clears it and showSearchProducts consumes it. It is kept while the
     * activity is paused, so onResumeFragments can open it later.
     */
    private var pendingSearchProducts: List<Product>? = null
    private var salesListener: ListenerRegistration? = null
    /**
     * Bumped on each attach and each stop, and each snapshot callback compares it with its
     * captured value. For example, a listener attached at 3 and then stopped (now 4) ignores any
     * late event.
     */
    private var salesGeneration: Int = 0
    /**
     * Latest parsed summary; null before the first snapshot or after an error, which renders as
     * the unavailable text.
     */
    private var salesSummary: SalesSummary? = null
    /**
     * Written on the main thread but read by the filter query provider, which Filter runs on a
     * worker thread.
     */
    @Volatile
    private var suggestedCodes: List<String> = emptyList()
    /**
     * Company the codes were loaded for. Both the filter and the suggestion click refuse to use
     * codes once this is no longer the current company.
     */
    @Volatile
    private var suggestionsCompany: CompanyContext? = null
    /**
     * Stays non-null after a successful load, so codes are fetched once per activity. A failure
     * resets it so the next focus retries.
     */
    private var suggestionsRequest: Task<List<String>>? = null
    /**
     * Registered as a field initializer, which makes registration happen before the activity is
     * started, as registerForActivityResult requires. The callback re-syncs both push helpers
     * whether or not the permission was granted.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            SalesPush.sync(this)
            TodoPush.sync(this)
        }
    /**
     * Main-looper handler used only to post salesMidnight.
     */
    private val salesClock = Handler(Looper.getMainLooper())
    // Re-renders the counters once the summary's day has rolled over.
    private val salesMidnight = Runnable {
        if (salesListener != null && CompanySession.isCurrent()) renderSalesCounters()
    }
    /**
     * True while a lookup or scan is in flight. searchStatus uses it to show progress and disable
     * the scan button, and the suggestions-failure message is suppressed while it is true.
     */
    private var searchBusy = false
    /**
     * Bumped by every new search, every cancel and onDestroy; currentSearch compares a callback's
     * captured value against it.
     */
    private var searchGeneration: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is fixed to light before super.onCreate, so the first inflation already uses
        // it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        // Returning here skips setContentView, leaving the lateinit views unassigned. This is why
        // onStart, onResumeFragments and onDestroy check isInitialized.
        if (!CompanySession.isCurrent()) return

        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)
        btnProductsList = findViewById(R.id.btnProductsList)
        homeInventoryActions = findViewById(R.id.homeInventoryActions)
        val btnInventoryCards = findViewById<Button>(R.id.btnInventoryCards)
        btnInventoryCards.setOnClickListener {
            // Committing a fragment transaction after state is saved throws IllegalStateException,
            // so clicks in that window are ignored.
            if (CompanySession.isCurrent() && !supportFragmentManager.isStateSaved) {
                openFragment(ListTagsFragment.newInstance(cardsOnly = true))
            }
        }
        btnProductsEvents = findViewById(R.id.btnProductsCards)
        documentButtons = mapOf(
            DocumentType.PURCHASE to findViewById(R.id.btnPurchases),
            DocumentType.RETURN to findViewById(R.id.btnReturns),
            DocumentType.INVOICE to findViewById(R.id.btnInvoices)
        )
        documentButtons.forEach { (type, button) ->
            button.setOnClickListener { openDocuments(type) }
        }
        fragmentContainer = findViewById(R.id.mainFragmentContainer)
        homeSalesRow = findViewById(R.id.homeSalesRow)
        findViewById<View>(R.id.btnSales).setOnClickListener { openFragment(SalesFragment()) }
        homeSearchPanel = findViewById(R.id.homeSearchPanel)
        productSearch = findViewById(R.id.searchViewProducts)
        scanProductCode = findViewById(R.id.scanProductCode)
        // Must run after productSearch is assigned, since it installs the adapter and listeners on
        // it.
        configureProductSuggestions()
        productSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                findProduct(query.orEmpty())
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Any edit invalidates an in-flight lookup or scan, so a late result for the old
                // text is dropped, and it clears the pending results and status line.
                cancelProductSearch()
                return true
            }
        })
        scanProductCode.setOnClickListener { scanProduct() }
        btnProductsList.setOnClickListener { openFragment(ListCategoriesFragment()) }
        btnProductsEvents.setOnClickListener { openFragment(ProductsEventsFragment()) }
        // The listener only fires on changes, so the following call sets up the initial state.
        supportFragmentManager.addOnBackStackChangedListener { updateNavigationUi() }
        updateNavigationUi()

        val company = CompanySession.require()
        SalesPush.bind(this, company)
        // POST_NOTIFICATIONS is a runtime permission from API 33. The request is marked as asked
        // before launching, so a later onCreate never prompts again even if the user dismissed the
        // dialog.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !SalesPush.permissionAsked(this)
        ) {
            SalesPush.markPermissionAsked(this)
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The inventory-cards button also needs the products-list permissions, so it is disabled
        // whenever that button is.
        btnProductsList.isEnabled =
            company.canRead("products") && company.canRead("tags")
        btnInventoryCards.isEnabled =
            btnProductsList.isEnabled && company.canUse("cards")
        btnProductsEvents.isEnabled = company.canRead("productEvents")
        // After recreation with restored fragments the back stack is non-empty, so the panel stays
        // hidden.
        homeSearchPanel.visibility =
            if (
                company.canRead("products") &&
                supportFragmentManager.backStackEntryCount == 0
            ) View.VISIBLE else View.GONE
        productSearch.clearFocus()
        val openedFromSales = openSalesIfRequested(intent)
        if (!openedFromSales) openTodoIfRequested(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent, whose handled extras are then
        // removed below.
        setIntent(intent)
        val opened = openSalesIfRequested(intent)
        if (!opened) openTodoIfRequested(intent)
    }

    /**
     * Returns true only when the extra is set and the requested company equals the current company
     * id. The extra is removed so that re-handling the same intent does nothing. An already
     * visible SalesFragment is refreshed instead of stacking a second one.
     */
    private fun openSalesIfRequested(intent: Intent): Boolean {
        if (!intent.getBooleanExtra(SalesPush.OPEN, false)) return false
        if (!CompanySession.isCurrent() ||
            SalesPush.requestedCompany(this, intent, CompanySession.require().uid) !=
            CompanySession.require().id
        ) return false
        intent.removeExtra(SalesPush.OPEN)
        val current = supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)
        if (current is SalesFragment) current.refresh() else openFragment(SalesFragment())
        return true
    }

    private fun openTodoIfRequested(intent: Intent): Boolean {
        if (!intent.getBooleanExtra(EXTRA_OPEN_TODO, false) ||
            !CompanySession.isCurrent()
        ) return false
        val uid = intent.getStringExtra(TodoPush.UID)
        if (uid != null && uid != CompanySession.require().uid) return false
        val scope = intent.getStringExtra(TodoPush.SCOPE) ?: "private"
        if (
            scope == "company" &&
            intent.getStringExtra(TodoPush.COMPANY) != CompanySession.require().id
        ) return false
        intent.removeExtra(EXTRA_OPEN_TODO)
        val current = supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)
        val currentScope = current?.arguments?.getString("scope")
            ?: "private"
        if (current !is TodoFragment || currentScope != scope || uid != null) {
            openFragment(TodoFragment().apply {
                arguments = Bundle().apply { putString("scope", scope) }
            })
        }
        return true
    }

    private fun openDocuments(type: DocumentType) {
        // Captures the session once and re-checks it is still current before reading permissions
        // from it.
        val company = CompanySession.current ?: return
        if (!CompanySession.isCurrent(company) || !type.canRead(company) ||
            supportFragmentManager.isStateSaved
        ) return
        openFragment(PurchasesFragment.newInstance(type))
    }

    /**
     * Acts only when the top fragment is a PurchasesFragment of the same type. Any other fragment
     * yields null, which never equals the type. For example, with INVOICE showing, a RETURN call
     * is ignored.
     */
    internal fun openDocument(type: DocumentType, companyId: String, documentId: String) {
        if (supportFragmentManager.isStateSaved) return
        val current = supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)
        if ((current as? PurchasesFragment)?.documentType != type) return
        openFragment(PurchaseFragment.newInstance(type, companyId, documentId))
    }

    /**
     * Home views are hidden, the search cancelled and the sales listener stopped before the
     * commit, since the back-stack listener only runs once the commit executes. Every screen goes
     * on the back stack, so Back returns home.
     */
    private fun openFragment(fragment: Fragment) {
        showFragmentContainer()
        supportFragmentManager.beginTransaction()
            .replace(R.id.mainFragmentContainer, fragment)
            .addToBackStack(null)
            .commit()
        // commit is asynchronous, so the title is set before the new fragment is attached.
        supportActionBar?.title = when (fragment) {
            is TodoFragment -> "ToDo"
            else -> CompanySession.current?.name
        }
    }

    private fun showFragmentContainer() {
        cancelProductSearch()
        homeSearchPanel.visibility = View.GONE
        homeSalesRow.visibility = View.GONE
        stopSalesListener()
        homeInventoryActions.visibility = View.GONE
        btnProductsEvents.visibility = View.GONE
        documentButtons.values.forEach { it.visibility = View.GONE }
        fragmentContainer.visibility = View.VISIBLE
    }

    /**
     * Home is shown only when the back stack is empty. Document buttons need a current company
     * that can read their type, so all are hidden while fragments are showing or the session is
     * stale.
     */
    private fun updateNavigationUi() {
        val hasFragments = supportFragmentManager.backStackEntryCount > 0
        val homeVisibility = if (hasFragments) View.GONE else View.VISIBLE
        homeSearchPanel.visibility =
            if (
                !hasFragments &&
                CompanySession.current?.canRead("products") == true
            ) View.VISIBLE else View.GONE
        if (hasFragments) cancelProductSearch()
        homeSalesRow.visibility = homeVisibility
        // Must follow the homeSalesRow visibility update, because updateSalesListener starts or
        // stops the listener based on it.
        updateSalesListener()
        homeInventoryActions.visibility = homeVisibility
        btnProductsEvents.visibility = homeVisibility
        val homeCompany = CompanySession.current
            ?.takeIf { !hasFragments && CompanySession.isCurrent(it) }
        documentButtons.forEach { (type, button) ->
            button.visibility = if (homeCompany?.let(type::canRead) == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        fragmentContainer.visibility = if (hasFragments) View.VISIBLE else View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(hasFragments)
        if (!hasFragments) {
            supportActionBar?.title = CompanySession.current?.name
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_todo) {
            val current = supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)
            if (current is TodoFragment) supportFragmentManager.popBackStack()
            else openFragment(TodoFragment())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up goes through the back dispatcher, so it pops the back stack exactly as the Back key
        // does.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun configureProductSuggestions() {
        // The cursor starts null and is supplied by the filter. stringConversionColumn 1 makes a
        // chosen row convert to its code text.
        suggestions = SimpleCursorAdapter(
            this,
            android.R.layout.simple_list_item_1,
            null,
            arrayOf(SearchManager.SUGGEST_COLUMN_TEXT_1),
            intArrayOf(android.R.id.text1),
            0
        ).also { it.stringConversionColumn = 1 }

        // Builds rows of (index, code) from up to 60 codes containing the trimmed query, ignoring
        // case. For example, "ab" over [XAB1, ab2, cd] gives (0, XAB1) and (1, ab2). An empty
        // query or a stale company gives an empty cursor.
        suggestions.setFilterQueryProvider { constraint ->
            MatrixCursor(
                arrayOf(BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1)
            ).apply {
                val q = constraint?.toString()?.trim().orEmpty()
                if (q.isNotEmpty() && CompanySession.isCurrent(suggestionsCompany)) {
                    suggestedCodes.asSequence()
                        .filter { it.contains(q, ignoreCase = true) }
                        .take(60)
                        .forEachIndexed { index, code -> addRow(arrayOf(index.toLong(), code)) }
                }
            }
        }
        productSearch.setSuggestionsAdapter(suggestions)
        // A threshold of 1 starts suggesting after the first character.
        productSearch.findViewById<SearchView.SearchAutoComplete>(
            androidx.appcompat.R.id.search_src_text
        ).threshold = 1
        // Codes are loaded lazily on the first focus rather than in onCreate.
        productSearch.setOnQueryTextFocusChangeListener { _, focused ->
            if (focused) loadProductSuggestions()
        }
        productSearch.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(position: Int): Boolean = false

            // Column 1 holds the code. setQuery with false fills the field without submitting.
            // Wrapping the code in a one-element list makes showSearchProducts open details
            // directly, without a catalog lookup.
            override fun onSuggestionClick(position: Int): Boolean {
                val cursor = suggestions.cursor ?: return true
                if (!cursor.moveToPosition(position) ||
                    !CompanySession.isCurrent(suggestionsCompany)
                ) return true
                val code = cursor.getString(1)
                productSearch.setQuery(code, false)
                productSearch.clearFocus()
                pendingSearchProducts = listOf(Product(code, "", 0L, ""))
                showSearchProducts()
                return true
            }
        })
    }

    /**
     * The callbacks capture the company and are ignored after destruction or a company change. On
     * success the filter is rerun with the current query, so text typed before the codes arrived
     * still gets suggestions.
     */
    private fun loadProductSuggestions() {
        if (suggestionsRequest != null || !CompanySession.isCurrent()) return
        val company = CompanySession.require()
        if (!company.canRead("products")) return
        suggestionsCompany = company
        val request = Catalog.productCodes(company)
        suggestionsRequest = request
        request.addOnSuccessListener { codes ->
            if (isDestroyed || !CompanySession.isCurrent(company)) return@addOnSuccessListener
            suggestedCodes = codes
            if (homeSearchPanel.visibility == View.VISIBLE && productSearch.hasFocus()) {
                suggestions.filter.filter(
                    productSearch.query,
                    productSearch.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
                )
            }
        }.addOnFailureListener {
            if (isDestroyed || !CompanySession.isCurrent(company)) return@addOnFailureListener
            suggestionsRequest = null
            // The failure message is held back during a search so it does not overwrite that
            // search's status.
            if (!searchBusy && homeSearchPanel.visibility == View.VISIBLE) {
                searchStatus(getString(R.string.product_suggestions_failed))
            }
        }
    }

    /**
     * An empty message hides the label. Progress and the scan button follow searchBusy, so callers
     * set searchBusy before calling this.
     */
    private fun searchStatus(message: String = "") {
        findViewById<TextView>(R.id.productSearchStatus).apply {
            text = message
            visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.productSearchProgress).visibility =
            if (searchBusy) View.VISIBLE else View.GONE
        scanProductCode.isEnabled = !searchBusy
    }

    private fun cancelProductSearch() {
        searchGeneration++
        searchBusy = false
        pendingSearchProducts = null
        searchStatus()
    }

    /**
     * A result applies only if no newer search or cancel happened, the company is unchanged, the
     * activity is alive and the panel is still visible.
     */
    private fun currentSearch(request: Int, company: CompanyContext): Boolean =
        request == searchGeneration &&
            CompanySession.isCurrent(company) &&
            !isFinishing &&
            !isDestroyed &&
            homeSearchPanel.visibility == View.VISIBLE

    private fun findProduct(rawCode: String) {
        if (
            !CompanySession.isCurrent() ||
            homeSearchPanel.visibility != View.VISIBLE
        ) return

        val company = CompanySession.require()
        if (!company.canRead("products")) return
        val code = rawCode.trim()
        // Cancelling before validation discards any earlier lookup even when this input is
        // rejected. For example, "   " trims to empty and shows the empty-query message.
        cancelProductSearch()
        if (code.isEmpty() || code.length > 128) {
            searchStatus(getString(if (code.isEmpty()) R.string.product_search_empty else R.string.product_search_long))
            return
        }
        productSearch.clearFocus()
        // Pre-increment gives this lookup a generation that no earlier callback holds.
        val request = ++searchGeneration
        searchBusy = true
        searchStatus(getString(R.string.product_search_loading))
        Catalog.findProductCode(company, code)
            .addOnSuccessListener { products ->
                if (!currentSearch(request, company)) return@addOnSuccessListener
                searchBusy = false
                // No products shows not-found; one opens details and several open the results
                // list, both via showSearchProducts.
                if (products.isEmpty()) {
                    searchStatus(getString(R.string.product_search_not_found))
                } else {
                    searchStatus()
                    pendingSearchProducts = products
                    showSearchProducts()
                }
            }
            .addOnFailureListener {
                if (!currentSearch(request, company)) return@addOnFailureListener
                searchBusy = false
                searchStatus(getString(R.string.product_search_failed))
            }
    }

    private fun scanProduct() {
        // Ignored while a lookup or scan runs, matching the disabled scan button.
        if (searchBusy) return
        if (!CompanySession.isCurrent() || homeSearchPanel.visibility != View.VISIBLE) return
        val company = CompanySession.require()
        if (!company.canRead("products")) return
        cancelProductSearch()
        productSearch.clearFocus()
        val request = ++searchGeneration
        searchBusy = true
        searchStatus(getString(R.string.product_scan_loading))

        val scanner = GmsBarcodeScanning.getClient(
            this,
            GmsBarcodeScannerOptions.Builder().enableAutoZoom().build()
        )
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                if (!currentSearch(request, company)) return@addOnSuccessListener
                searchBusy = false
                // A blank scan shows a message. Otherwise the code is placed in the field and
                // handed to findProduct, which starts its own generation, so this scan's request
                // number becomes stale.
                val code = barcode.rawValue.orEmpty().trim()
                if (code.isEmpty()) searchStatus(getString(R.string.product_scan_empty)) else {
                    productSearch.setQuery(code, false)
                    findProduct(code)
                }
            }
            .addOnCanceledListener {
                if (!currentSearch(request, company)) return@addOnCanceledListener
                searchBusy = false
                // A user-cancelled scan just clears the status without a message.
                searchStatus()
            }
            .addOnFailureListener {
                if (!currentSearch(request, company)) return@addOnFailureListener
                searchBusy = false
                searchStatus(getString(R.string.product_scan_failed))
            }
    }

    private fun showSearchProducts() {
        // Results are opened only when resumed, able to commit and still on home. Otherwise they
        // stay pending, for example a result arriving after onPause opens on the next resume.
        val products = pendingSearchProducts ?: return
        if (
            !CompanySession.isCurrent() ||
            supportFragmentManager.isStateSaved ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            homeSearchPanel.visibility != View.VISIBLE
        ) return
        pendingSearchProducts = null
        if (products.size == 1) {
            openFragment(ProductDetailsFragment.newInstance(products.single().sku))
        } else {
            openFragment(
                ProductSearchResultsFragment.newInstance(
                    CompanySession.require().id,
                    products
                )
            )
        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Guarded because onCreate may have returned before any views were assigned.
        if (::homeSearchPanel.isInitialized) showSearchProducts()
    }

    override fun onStart() {
        super.onStart()
        activityStarted = true
        // Re-evaluates the listener on each start because onStop removed it.
        if (::homeSalesRow.isInitialized) updateSalesListener()
    }

    override fun onStop() {
        // The listener is dropped while stopped; onStart attaches a fresh one.
        activityStarted = false
        stopSalesListener()
        super.onStop()
    }

    /**
     * Idempotent: it stops when not started, the row is hidden or the session is stale, and
     * otherwise attaches at most one listener. The immediate render shows the last summary or
     * unavailable text until the first snapshot.
     */
    private fun updateSalesListener() {
        if (!activityStarted || homeSalesRow.visibility != View.VISIBLE ||
            !CompanySession.isCurrent()
        ) {
            stopSalesListener()
            return
        }
        if (salesListener != null) return
        val company = CompanySession.require()
        val request = ++salesGeneration
        salesListener = FirebaseFirestore.getInstance()
            .collection("companies")
            .document(company.id)
            .collection("salesSummary")
            .document("current")
            .addSnapshotListener { document, error ->
                if (request != salesGeneration || !CompanySession.isCurrent(company)) return@addSnapshotListener
                // An error or a null snapshot clears the summary, so the counters show unavailable
                // rather than stale numbers.
                salesSummary = if (error == null && document != null) {
                    SalesSummary.from(document)
                } else {
                    null
                }
                renderSalesCounters()
            }
        renderSalesCounters()
    }

    /**
     * Each render replaces the pending midnight callback. The delay runs to the next local
     * midnight in the summary's zone, clamped to at least 1 ms, plus 100 ms. For example, at
     * 23:59:59.500 that is 500 + 100 = 600 ms.
     */
    private fun renderSalesCounters() {
        val unavailable = getString(R.string.sales_counter_unavailable)
        val today = salesSummary?.todayText() ?: unavailable
        val awaiting = salesSummary?.awaitingCount?.toString() ?: unavailable
        findViewById<TextView>(R.id.salesTodayCount).text = today
        findViewById<TextView>(R.id.salesAwaitingCount).text = awaiting
        findViewById<View>(R.id.btnSales).contentDescription =
            getString(R.string.sales_counters_description, today, awaiting)
        salesClock.removeCallbacks(salesMidnight)
        salesSummary?.let { summary ->
            val now = ZonedDateTime.now(summary.zone)
            val next = now.toLocalDate().plusDays(1).atStartOfDay(summary.zone)
            salesClock.postDelayed(
                salesMidnight,
                Duration.between(now, next).toMillis().coerceAtLeast(1) + 100
            )
        }
    }

    private fun stopSalesListener() {
        // The bump drops snapshot events already queued for the removed listener.
        salesGeneration++
        salesListener?.remove()
        salesListener = null
        salesClock.removeCallbacks(salesMidnight)
    }

    override fun onDestroy() {
        // Invalidates any lookup or scan still in flight so its callbacks do nothing.
        searchGeneration++
        stopSalesListener()
        // Clearing these makes any filtering still running produce an empty cursor.
        suggestionsCompany = null
        suggestedCodes = emptyList()
        if (::suggestions.isInitialized) {
            productSearch.setSuggestionsAdapter(null)
            // changeCursor closes the adapter's previous cursor.
            suggestions.changeCursor(null)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Boolean extra read by openTodoIfRequested and removed once handled.
         */
        const val EXTRA_OPEN_TODO = "open_todo"
    }
}
