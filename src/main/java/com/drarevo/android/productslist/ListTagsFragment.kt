/*
 * Shows one level of a code hierarchy as a paged list in one of four modes (categories, tags,
 * products or inventory cards), with the mode fixed by the subclass type and the arguments.
 * onViewCreated resets the page state, builds the mode's adapter and grid, and calls load. load
 * asks Catalog for the next tag page or, once tags run out, the next product page. deliver drops a
 * late answer unless current() still matches, appends the page and calls render. render filters
 * what is loaded by the search text in memory and sets the list, progress, button and status from
 * the shared busy, failure and more flags.
 */
package com.drarevo.android.productslist

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.drarevo.android.Catalog
import com.drarevo.android.CompanyContext
import com.drarevo.android.CompanySession
import com.drarevo.android.R
import com.drarevo.android.settings.CARDS_COLUMNS_KEY

/**
 * Categories, tags, products or inventory cards of one parent code; ListCategoriesFragment and
 * ListProductsFragment subclass it.
 */
open class ListTagsFragment : Fragment() {
    private val tags = mutableListOf<InventoryCard.Tag>()
    private val products = mutableListOf<Product>()
    /**
     * Cursors for the next page: the last tag code received and the last product document; null
     * means the next request is the first page.
     */
    private var tagAfter: String? = null
    private var productAfter: DocumentSnapshot? = null
    /**
     * load reads tags while tagsMore holds and only then products, so in cards mode the tag cards
     * always come before the stock cards.
     */
    private var tagsMore = true
    private var productsMore = false
    /**
     * busy blocks a second load while one is pending; failure keeps the last error message until
     * the next load clears it.
     */
    private var busy = false
    private var failure: String? = null
    private var filter = ""
    /**
     * Captured by each load and compared in current(); onDestroyView bumps it.
     */
    private var generation = 0
    private lateinit var adapter: RecyclerView.Adapter<*>
    /**
     * Null lists the roots.
     */
    private val parentCode: String? get() = arguments?.getString("parentCode")
    /**
     * Categories and products modes come from the subclass type; cards and tags from the
     * arguments.
     */
    private val categories: Boolean get() = this is ListCategoriesFragment
    private val productsOnly: Boolean get() = this is ListProductsFragment
    /**
     * Checked after categories and productsOnly in pick and in the adapter choice, so a subclass
     * ignores cardsOnly.
     */
    private val cards: Boolean get() = arguments?.getBoolean("cardsOnly") == true

    // Picks the categories, products or tags variant; cards use the tags layout.
    private fun pick(category: Int, product: Int, tag: Int) = when {
        categories -> category
        productsOnly -> product
        else -> tag
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(pick(R.layout.fragment_list_categories, R.layout.fragment_list_products, R.layout.fragment_list_tags), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The instance outlives its view on the back stack, so the pages restart for each view.
        tags.clear(); products.clear(); tagAfter = null; productAfter = null
        // Cards list the tags first, then the stock of the parent tag's products; the roots have
        // no products.
        tagsMore = !productsOnly; productsMore = productsOnly || (cards && parentCode != null)
        busy = false; failure = null; filter = ""
        // Each adapter's tap callback goes through navigate: categories and cards open a child
        // list of the same class, products and stock cards open the details dialog, and tags open
        // the products list.
        adapter = when {
            categories -> ListCategoryAdapter { navigate(newInstance(parentCode = it)) }
            productsOnly -> ListProductAdapter(selectWholeRow = true) { navigate(ListProductDetailsDialogFragment.newInstance(it)) }
            cards -> InventoryCardsAdapter(
                openTag = { navigate(newInstance(parentCode = it, cardsOnly = true)) },
                openProduct = { navigate(ListProductDetailsDialogFragment.newInstance(it, fromCards = true)) },
            )
            else -> ListTagAdapter { navigate(ListProductsFragment.newInstance(it)) }
        }
        val settings = requireContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        view.findViewById<RecyclerView>(pick(R.id.recyclerViewCategories, R.id.recyclerViewProducts, R.id.recyclerViewTags)).apply {
            layoutManager = if (productsOnly) LinearLayoutManager(context) else GridLayoutManager(context, when {
                categories -> settings.getInt("gridSpanCountCategories", 3)
                // A stored 5 gives 4 columns and a stored 1 gives 2; the category and tag counts
                // are used as stored.
                cards -> settings.getInt(CARDS_COLUMNS_KEY, 2).coerceIn(2, 4)
                else -> settings.getInt("gridSpanCountTags", 3)
            })
            adapter = this@ListTagsFragment.adapter
        }
        // Products mode has no search view, so its filter stays empty.
        if (!productsOnly) view.findViewById<SearchView>(if (categories) R.id.searchViewCategories else R.id.searchViewTags)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?) = false
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Filtering only re-renders what is already loaded; it starts no new query.
                    filter = newText.orEmpty().trim(); render(); return true
                }
            })
        view.findViewById<Button>(R.id.loadMore).setOnClickListener { load() }
        // The details dialog reports a saved quantity; the list copy is updated too, so filtering
        // keeps it.
        parentFragmentManager.setFragmentResultListener("productUpdated", viewLifecycleOwner) { _, result ->
            val sku = result.getString("sku").orEmpty(); val quantity = result.getLong("quantity")
            // Updated before the adapter so a later render, such as after a filter change, keeps
            // the saved quantity.
            products.replaceAll { if (it.sku == sku) it.copy(quantity = quantity) else it }
            (adapter as? ListProductAdapter)?.updateProductQty(sku, quantity) ?: render()
        }
        load()
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(when {
            categories -> R.string.categories_list
            cards -> R.string.inventory_cards
            else -> R.string.products_list_text
        })
    }

    // A callback only applies while the same view, generation and company are still active.
    private fun current(view: View?, version: Int, company: CompanyContext) =
        view === this.view && version == generation && CompanySession.isCurrent(company)

    /**
     * Does nothing when the company is no longer current.
     */
    private fun navigate(fragment: Fragment) {
        // Committing after state is saved throws, so such taps do nothing.
        if (!CompanySession.isCurrent() || parentFragmentManager.isStateSaved) return
        // Dialogs open on top without a back stack entry; lists replace the main container and
        // Back returns here.
        if (fragment is DialogFragment) fragment.show(parentFragmentManager, null)
        else parentFragmentManager.beginTransaction().replace(R.id.mainFragmentContainer, fragment)
            .addToBackStack(null).commit()
    }

    private fun load() {
        // Returns while a page is pending, when both sources are exhausted, or when the company
        // has changed.
        if (busy || !(tagsMore || productsMore) || !CompanySession.isCurrent()) return
        val root = view ?: return
        // The company and generation are captured so deliver can tell whether this answer is still
        // wanted.
        val company = CompanySession.require(); val version = generation
        // Rendering now shows the progress bar, disables the button and hides an earlier error.
        busy = true; failure = null; render()
        // Tag appearances are only asked for in cards mode.
        if (tagsMore) Catalog.tags(company, parentCode, tagAfter, includeAppearance = cards).deliver(root, version, company) { page ->
            tags += page.codes.map { InventoryCard.Tag(it, page.appearances[it]) }
            // An empty page keeps the old cursor, so a later request continues from the same
            // place.
            tagAfter = page.codes.lastOrNull() ?: tagAfter; tagsMore = page.hasMore
        } else Catalog.products(company, parentCode!!, productAfter).deliver(root, version, company) { page ->
            products += page.documents.map(Product.Companion::from)
            productAfter = page.documents.lastOrNull() ?: productAfter; productsMore = page.hasMore
        }
    }

    /**
     * On failure the cursors stay, so Retry asks for the same page again.
     */
    private fun <T> Task<T>.deliver(root: View, version: Int, company: CompanyContext, take: (T) -> Unit) {
        // Both listeners run on the main thread, so the shared fields are changed only there.
        addOnSuccessListener { page ->
            if (!current(root, version, company)) return@addOnSuccessListener
            // The page is applied before busy is cleared and render runs, so the list and the
            // button change together.
            take(page); busy = false; render()
            // Once the last tag card is in, the first stock page follows without a tap.
            if (cards && !tagsMore && productAfter == null) load()
        }.addOnFailureListener { error ->
            if (!current(root, version, company)) return@addOnFailureListener
            // The pages already loaded stay on screen; only the button turns into Retry.
            busy = false; failure = error.message ?: "Could not load the list."; render()
        }
    }

    /**
     * With filter "ab", tag "LAB" matches because the match ignores case and may be anywhere in
     * the code; products match on SKU or description.
     */
    private fun render() {
        val root = view ?: return
        val shownTags = tags.filter { it.code.contains(filter, ignoreCase = true) }
        val shownProducts = products.filter {
            it.sku.contains(filter, ignoreCase = true) || it.description.contains(filter, ignoreCase = true)
        }
        // Cards mode shows the filtered tags first, then one stock card for each filtered product.
        when (val list = adapter) {
            is ListCategoryAdapter -> list.submitList(shownTags.map { it.code })
            is ListTagAdapter -> list.submitList(shownTags.map { it.code })
            is ListProductAdapter -> list.submitList(shownProducts)
            is InventoryCardsAdapter -> list.submitList(shownTags + shownProducts.map { InventoryCard.Stock(it) })
        }
        root.findViewById<View>(pick(R.id.progressBarCategories, R.id.progressBarProducts, R.id.progressBarTags))
            .visibility = if (busy) View.VISIBLE else View.GONE
        root.findViewById<Button>(R.id.loadMore).apply {
            text = if (failure != null) "Retry" else "Load more"; isEnabled = !busy
            // The button stays visible after a failure even when nothing more is expected, so
            // Retry is always available.
            visibility = if (failure != null || tagsMore || productsMore) View.VISIBLE else View.GONE
        }
        root.findViewById<TextView>(R.id.listStatus).apply {
            text = failure ?: "Nothing to show."
            // "Nothing to show." appears only when loading has finished and the filter leaves no
            // tags and no products.
            visibility = if (failure != null || (!busy && shownTags.isEmpty() && shownProducts.isEmpty())) View.VISIBLE else View.GONE
        }
    }

    /**
     * Callbacks that arrive later return early in deliver, so they change no field and no view.
     */
    override fun onDestroyView() {
        // Bumping the generation makes current() reject every callback still in flight for this
        // view.
        generation++
        super.onDestroyView()
    }

    /**
     * Subclasses need their own factories, because this one always creates the base class.
     */
    companion object {
        /**
         * Without parentCode the roots are listed; cardsOnly shows them as inventory cards.
         */
        fun newInstance(parentCode: String? = null, cardsOnly: Boolean = false) = ListTagsFragment().apply {
            arguments = bundleOf("parentCode" to parentCode, "cardsOnly" to cardsOnly)
        }
    }
}
