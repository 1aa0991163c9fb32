/*
 * Shows one product's stock, read fresh from its Firestore document, and lets the user enter a
 * signed quantity change and, when stock rises above zero, a FIFO unit value that
 * ProductQuantityUtils.save records. Loading and saving run asynchronously. The flags ready, busy
 * and pending decide which controls are enabled and whether cancel or back is allowed, and each
 * callback first checks that the view and company session are unchanged. A stored pending
 * adjustment overrides the entered values and locks editing, so only that same operation can be
 * retried. On success it posts a "productUpdated" result and closes itself, either as a dialog or
 * as a back-stack page.
 */
package com.drarevo.android.productslist

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import coil3.request.target
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.drarevo.android.CompanyContext
import com.drarevo.android.CompanySession
import com.drarevo.android.R
import java.math.BigDecimal
import java.math.RoundingMode

open class ListProductDetailsDialogFragment : DialogFragment(R.layout.fragment_product_details) {

    /**
     * Throws if the fragment has no "productSKU" argument; both factories set it.
     */
    private val sku: String
        get() = requireArguments().getString("productSKU")!!

    private lateinit var company: CompanyContext
    private lateinit var quantity: EditText
    private lateinit var fifo: EditText
    private lateinit var save: Button
    /**
     * Server quantity from the last load; sync and save add the entered delta to it.
     */
    private var oldQuantity = 0L
    private var ready = false
    private var busy = false
    /**
     * Raised around programmatic fifo.setText calls so the watcher does not reset source to
     * "manual".
     */
    private var settingFifo = false
    private var pending: PendingAdjustment? = null
    /**
     * Records where the FIFO value came from, a document field name or "manual"; it is passed to
     * save and shown in the help text.
     */
    private var source = "manual"
    private var blockBack: OnBackPressedCallback? = null
    /**
     * Set when a close was requested after state was saved; onResume carries it out.
     */
    private var closeWhenResumed = false
    /**
     * Fragments opened from cards check the cards write permission instead of the general adjust
     * permission.
     */
    private val canAdjust: Boolean
        get() = if (arguments?.getBoolean("fromCards") == true) company.canUse("cards", "write") else company.canAdjust()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no current company session the fragment closes right away, before company or any
        // view field is assigned.
        if (!CompanySession.isCurrent()) return closeDetails()
        company = CompanySession.require()
        // Swallows back presses while a load or save is in progress.
        if (!showsDialog) blockBack = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = Unit
        }.also { requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it) }
        quantity = view.findViewById(R.id.productQTYEditView)
        fifo = view.findViewById(R.id.fifoInput)
        save = view.findViewById(R.id.buttonSave)
        view.findViewById<TextView>(R.id.productSKUView).text = sku
        // Restores the unsaved delta text; otherwise the change starts at 0.
        quantity.setText(savedInstanceState?.getString("quantity") ?: "0")
        quantity.setOnFocusChangeListener { _, has -> if (has) quantity.selectAll() }
        view.findViewById<Button>(R.id.buttonMinus).setOnClickListener { step(-1) }
        view.findViewById<Button>(R.id.buttonPlus).setOnClickListener { step(1) }
        quantity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = sync()
        })
        fifo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { if (!settingFifo) { source = "manual"; view.findViewById<TextView>(R.id.fifoHelp).text = "Manual FIFO unit value." } }
        })
        // Until a load succeeds, Save acts as a retry of loading.
        save.setOnClickListener { if (ready) save() else load(savedInstanceState) }
        load(savedInstanceState)
    }

    private fun load(savedState: Bundle?) {
        // root is captured so that late callbacks from a destroyed or recreated view are ignored.
        val root = view ?: return
        if (busy) return
        busy = true; ready = false; controls(); save.text = "Loading…"
        // Source.SERVER skips the local cache, so the shown quantity is never stale, and an
        // offline device fails instead.
        FirebaseFirestore.getInstance().collection("companies").document(company.id).collection("products")
            .document(sku).get(Source.SERVER)
            .addOnSuccessListener { doc -> if (view == root && CompanySession.isCurrent(company)) if (!doc.exists()) fail("The product is unavailable. Reopen the list.") else {
            val product = Product.from(doc)
            oldQuantity = product.quantity
            view?.findViewById<TextView>(R.id.productNameView)?.text = product.description
            view?.findViewById<TextView>(R.id.productQTYView)?.text = product.quantity.toString()
            view?.findViewById<ImageView>(R.id.productImageView)?.let {
                val context = it.context
                SingletonImageLoader.get(context).enqueue(ImageRequest.Builder(context)
                    .data(product.imageUrl.ifBlank { R.drawable.logo_pallet })
                    .placeholder(R.drawable.logo_pallet).error(R.drawable.logo_pallet)
                    .crossfade(true).target(it).build())
            }
            pending = ProductQuantityUtils.pending(requireContext(), company, sku)
            // Takes the first of these fields holding a finite number in (0, 1e12]. For example,
            // productFIFO 0 and lastFIFO 4.5 yield ("lastFIFO", 4.5).
            val candidate = listOf("productFIFO", "lastFIFO", "productBuyPriceNet").firstNotNullOfOrNull { field ->
                (doc.get(field) as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0 && it <= 1_000_000_000_000.0 }?.let { field to it }
            }
            // The priority is the pending operation, then saved state, then the suggestion, then
            // manual; the FIFO text below follows the same order.
            source = pending?.source ?: savedState?.getString("fifoSource") ?: candidate?.first ?: "manual"
            settingFifo = true
            fifo.setText(pending?.fifo?.let { format(it) } ?: savedState?.getString("fifo") ?: candidate?.second?.let { format(it) } ?: "")
            settingFifo = false
            // A pending operation replaces the typed delta with its own quantity.
            pending?.let { quantity.setText(it.quantity.toString()) }
            view?.findViewById<TextView>(R.id.fifoHelp)?.text =
                if (source == "manual") "Enter the FIFO unit value for the quantity entering stock." else "Suggested from $source."
            // sync runs after ready is set so the FIFO field can become visible.
            ready = true; busy = false; controls(); sync()
        } }
            .addOnFailureListener { e -> if (view == root && CompanySession.isCurrent(company)) fail(e.message ?: "Could not load product.") }
    }

    /**
     * Rounds half-up to 6 decimals and drops trailing zeros: 2.5000004 becomes "2.5" and 10.0
     * becomes "10".
     */
    private fun format(value: Double) = BigDecimal.valueOf(value)
        .setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    private fun step(amount: Long) {
        if (busy || pending != null || !ready) return
        val next = (quantity.text.toString().toLongOrNull() ?: 0) + amount
        // Unparsable text counts as 0, and steps beyond ±1,000,000,000 are ignored.
        if (next in -1_000_000_000..1_000_000_000) quantity.setText(next.toString())
    }

    private fun sync() {
        val root = view ?: return
        val delta = quantity.text.toString().toLongOrNull() ?: 0L
        root.findViewById<TextView>(R.id.productFinalQTYView).text = (oldQuantity + delta).toString()
        // Only units above zero count as incoming. With old -5 and delta 3: max(0,-2) − max(0,-5)
        // = 0, so the change is not inbound. With delta 8: 3 − 0 = 3, so it is inbound.
        val inbound = (maxOf(0L, oldQuantity + delta) - maxOf(0L, oldQuantity)) > 0
        root.findViewById<View>(R.id.fifoInputContainer).isVisible = ready && inbound && canAdjust
    }

    private fun controls() {
        val root = view ?: return
        // Editing is locked during work, before a load succeeds, while a pending operation exists,
        // or without permission.
        val editable = ready && !busy && pending == null && canAdjust
        quantity.isEnabled = editable; fifo.isEnabled = editable
        root.findViewById<Button>(R.id.buttonPlus).isEnabled = editable
        root.findViewById<Button>(R.id.buttonMinus).isEnabled = editable
        save.isVisible = canAdjust; save.isEnabled = !busy; save.text = if (pending != null) "Retry save" else "Save"
        // Both dialog cancel and back presses are blocked while busy.
        isCancelable = !busy; blockBack?.isEnabled = busy
    }

    private fun save() {
        if (busy || !ready || !CompanySession.isCurrent(company) || !canAdjust) return
        // A pending delta is reused instead of the field so that a retry repeats the same
        // operation; a zero or out-of-range value stops with a field error.
        val root = view ?: return; val delta = (if (pending != null) pending!!.quantity else
            quantity.text.toString().toLongOrNull())?.takeIf { it != 0L && it in -1_000_000_000..1_000_000_000 } ?:
            run { quantity.error = "Enter a non-zero whole number (maximum 1000000000)."; return }
        val inbound = (maxOf(0L, oldQuantity + delta) - maxOf(0L, oldQuantity)) > 0
        // The value is null for outbound changes, and commas are accepted as decimal separators.
        val fifoValue = (if (pending != null) pending!!.fifo else
            if (inbound) fifo.text.toString().replace(',', '.').toDoubleOrNull() else null)
        // Validation is skipped for a pending retry, which resends its stored value.
        if (pending == null && inbound && (fifoValue == null || !fifoValue.isFinite() || fifoValue <= 0 || fifoValue > 1_000_000_000_000.0)) {
            fifo.error = "Enter a FIFO unit value greater than zero."; fifo.requestFocus(); return
        }
        busy = true; controls(); save.text = "Saving…"
        root.findViewById<View>(R.id.saveError).isVisible = false
        ProductQuantityUtils.save(requireContext(), company, sku, delta, fifoValue, source)
            .addOnSuccessListener { updated -> if (view == root && CompanySession.isCurrent(company)) { busy = false; isCancelable = true; blockBack?.isEnabled = false
                parentFragmentManager.setFragmentResult("productUpdated", bundleOf("sku" to sku, "quantity" to updated.quantity)); closeDetails() } }
            .addOnFailureListener { e -> if (view == root && CompanySession.isCurrent(company)) { pending = ProductQuantityUtils.pending(requireContext(), company, sku)
                fail((e.cause?.message ?: e.message ?: "Could not save stock.") + if (pending != null) " Retry save to check the same operation." else "") } }
    }

    private fun fail(message: String) {
        // Before the first successful load, Save turns into a reload button.
        busy = false; controls(); if (!ready) save.text = "Retry loading"
        view?.findViewById<TextView>(R.id.saveError)?.apply { text = message; isVisible = true }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Skips saving when the views were never bound, as when the session check closed the
        // fragment early.
        super.onSaveInstanceState(outState); if (!::quantity.isInitialized) return
        outState.putString("quantity", quantity.text.toString()); outState.putString("fifo", fifo.text.toString())
        outState.putString("fifoSource", source)
    }

    private fun closeDetails() {
        // Dismissing or popping after state is saved throws, so the close waits until onResume.
        if (parentFragmentManager.isStateSaved) { closeWhenResumed = true; return }
        closeWhenResumed = false; if (showsDialog) dismiss() else parentFragmentManager.popBackStack() }

    override fun onResume() {
        super.onResume()
        // As a full page, the action bar title shows the SKU.
        if (!showsDialog) (activity as? AppCompatActivity)?.supportActionBar?.title = sku
        if (closeWhenResumed) closeDetails()
    }
    /**
     * Resets the flags so a recreated view can start a fresh load instead of being blocked by
     * busy.
     */
    override fun onDestroyView() { blockBack = null; busy = false; ready = false; super.onDestroyView() }
    /**
     * Makes the dialog fill the screen width.
     */
    override fun onStart() { super.onStart(); dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }

    companion object {
        fun newInstance(sku: String) = ListProductDetailsDialogFragment().apply {
            arguments = bundleOf("productSKU" to sku) }

        /**
         * fromCards switches canAdjust to the cards write permission check.
         */
        fun newInstance(product: Product, fromCards: Boolean = false) =
            ListProductDetailsDialogFragment().apply { arguments = bundleOf(
                "productSKU" to product.sku, "productName" to product.description,
                "productQTY" to product.quantity,
                "imageURL" to product.imageUrl, "fromCards" to fromCards) }
    }
}
