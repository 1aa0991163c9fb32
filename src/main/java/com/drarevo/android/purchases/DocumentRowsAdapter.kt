/*
 * Binds purchase rows to a RecyclerView, with ListAdapter diffing each submitted list through
 * Difference. The layout resource id doubles as the view type, so onCreateViewHolder inflates it
 * directly. Holder finds every view once, and onBindViewHolder fills each view from the row's
 * fields and then shows or hides it.
 */
package com.drarevo.android.purchases

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.drarevo.android.R

class DocumentRowsAdapter(
    private val highlightDocumentHeader: Boolean = false,
    private val open: ((String) -> Unit)? = null
) : ListAdapter<DocumentRow, DocumentRowsAdapter.Holder>(Difference) {

    init {
        // Scroll state is restored only once the list holds rows, so it is kept until the first
        // non-empty list arrives.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    override fun getItemViewType(position: Int): Int {
        // Any non-null reference, even an empty string, selects the header layout.
        return if (getItem(position).reference != null) R.layout.item_purchase_header else R.layout.item_purchase_row
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = getItem(position)
        // Only the header layout has the band. Its colours are reapplied on every bind, using teal
        // with white text when highlightDocumentHeader is true.
        holder.headerBand?.let { band ->
            val backgroundColor = if (highlightDocumentHeader) R.color.teal_accessible else R.color.white_grey
            val textColor = if (highlightDocumentHeader) R.color.white else R.color.dark_grey
            band.setBackgroundColor(ContextCompat.getColor(band.context, backgroundColor))
            val foregroundColor = ContextCompat.getColor(band.context, textColor)
            holder.title.setTextColor(foregroundColor)
            holder.rightTitle.setTextColor(foregroundColor)
        }
        holder.title.text = row.title
        holder.rightTitle.text = row.rightTitle
        holder.rightTitle.isVisible = row.rightTitle.isNotBlank()
        // A non-blank status takes the subtitle's place. For status "Paid" and subtitle "2 May",
        // the subtitle view hides and "2 May" shows in statusDate beside the status.
        val hasStatus = row.status.isNotBlank()
        holder.subtitle.text = row.subtitle
        holder.subtitle.isVisible = !hasStatus && row.subtitle.isNotBlank()
        holder.reference?.let {
            it.text = row.reference.orEmpty()
            it.isVisible = it.text.isNotBlank()
        }
        holder.status?.text = row.status
        holder.statusDate?.text = row.subtitle
        holder.dateStatusRow?.isVisible = hasStatus
        // Reads the subtitle visibility set above, so it must stay after that line. The row hides
        // only when neither the subtitle nor a non-blank reference is shown.
        holder.dateReferenceRow?.isVisible = holder.subtitle.isVisible || !row.reference.isNullOrBlank()
        holder.unitPrice?.let {
            it.text = row.unitPrice
            it.isVisible = it.text.isNotBlank()
        }
        holder.priceRow?.isVisible = row.unitPrice.isNotBlank() || row.details.isNotBlank()
        holder.details.text = row.details
        holder.details.isVisible = row.details.isNotBlank()
        // The listener captures this row's id, so it is replaced on every bind. Clickable and
        // focusable are set after it because setting a listener can switch clickability on.
        holder.itemView.setOnClickListener(open?.let { callback -> View.OnClickListener { callback(row.id) } })
        holder.itemView.isClickable = open != null
        holder.itemView.isFocusable = open != null
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Nullable lookups cover views that exist in only one of the two layouts and yield null in
         * the other.
         */
        val headerBand = view.findViewById<View?>(R.id.purchaseHeaderBand)
        val title = view.findViewById<TextView>(R.id.purchaseRowTitle)
        val rightTitle = view.findViewById<TextView>(R.id.purchaseRowAmount)
        val subtitle = view.findViewById<TextView>(R.id.purchaseRowSubtitle)
        val details = view.findViewById<TextView>(R.id.purchaseRowDetails)
        val reference = view.findViewById<TextView?>(R.id.purchaseRowReference)
        val status = view.findViewById<TextView?>(R.id.purchaseRowStatus)
        val statusDate = view.findViewById<TextView?>(R.id.purchaseRowStatusDate)
        val dateStatusRow = view.findViewById<View?>(R.id.purchaseDateStatusRow)
        val unitPrice = view.findViewById<TextView?>(R.id.purchaseRowUnitPrice)
        val priceRow = view.findViewById<View?>(R.id.purchasePriceRow)
        val dateReferenceRow = view.findViewById<View?>(R.id.purchaseDateReferenceRow)
    }

    private object Difference : DiffUtil.ItemCallback<DocumentRow>() {
        /**
         * Rows match by id. Contents compare by data-class equality over every field, so a change
         * to any field rebinds the row.
         */
        override fun areItemsTheSame(old: DocumentRow, new: DocumentRow): Boolean = old.id == new.id
        override fun areContentsTheSame(old: DocumentRow, new: DocumentRow): Boolean = old == new
    }
}
