/*
 * Renders a flat list of EventItem rows in a RecyclerView: Header rows show a date string and
 * Event rows show one ProductEvent's fields. getItemViewType maps each item's subtype to a view
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder
 * back to the type chosen for that position. Tapping a non-blank SKU on an event row calls the
 * onSkuSelected callback given by the owner. Updates arrive through submitList and are diffed with
 * DiffCallback.
 */
package com.drarevo.android.productsevents

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.drarevo.android.R
import java.text.SimpleDateFormat
import java.util.Locale

class ListEventAdapter(private val onSkuSelected: (String) -> Unit) : ListAdapter<EventItem, RecyclerView.ViewHolder>(DiffCallback()) {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_EVENT = 1
    }

    /**
     * The when has no else branch, so it covers every EventItem subtype, and its values must match
     * the cases handled in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is EventItem.Header -> TYPE_HEADER
        is EventItem.Event -> TYPE_EVENT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_event_date_header, parent, false)
                HeaderViewHolder(view)
            }
            TYPE_EVENT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_event, parent, false)
                EventViewHolder(view, onSkuSelected)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts depend on RecyclerView passing a holder created for this position's view type.
        when (val item = getItem(position)) {
            is EventItem.Header -> (holder as HeaderViewHolder).bind(item.date)
            is EventItem.Event -> (holder as EventViewHolder).bind(item.event)
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val textDate: TextView = view.findViewById(R.id.textDateHeader)

        fun bind(date: String) {
            textDate.text = date
        }
    }

    class EventViewHolder(view: View, private val onSkuSelected: (String) -> Unit) : RecyclerView.ViewHolder(view) {
        val skuView: TextView = view.findViewById(R.id.textEventSKU)
        val docNumberView: TextView = view.findViewById(R.id.textDocNumber)
        val typeView = view.findViewById<TextView>(R.id.textEventType)
        val subjectView = view.findViewById<TextView>(R.id.textEventSubject)
        val createdView = view.findViewById<TextView>(R.id.textEventCreated)
        val docRefView = view.findViewById<TextView>(R.id.textDocRef)
        val oldQtyView = view.findViewById<TextView>(R.id.textOldQty)
        val inQtyView = view.findViewById<TextView>(R.id.textInQty)
        val outQtyView = view.findViewById<TextView>(R.id.textOutQty)
        val newQtyView = view.findViewById<TextView>(R.id.textNewQty)

        fun bind(event: ProductEvent) {
            skuView.text = event.productSKU
            val selectable = event.productSKU.isNotBlank()
            // Rows are recycled, so the listener is replaced or cleared on every bind, and a blank
            // SKU gets no listener so it cannot set an empty filter.
            skuView.setOnClickListener(if (selectable) View.OnClickListener { onSkuSelected(event.productSKU) } else null)
            // setOnClickListener makes the view clickable even when passed null, so clickability
            // and focus are set here to match.
            skuView.isClickable = selectable; skuView.isFocusable = selectable
            docNumberView.text = event.documentNumber ?: "?"
            typeView.text = event.productEventType
            subjectView.text = event.subject
            // Formatted in the device's default time zone
            createdView.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(event.created.toDate())
            docRefView.text = event.documentReference
            oldQtyView.text = event.oldQTY.toString()
            inQtyView.text = event.inQTY.toString()
            outQtyView.text = event.outQTY.toString()
            newQtyView.text = event.newQTY.toString()
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<EventItem>() {
        /**
         * Identity and content both use full equality, so an event whose fields change is diffed
         * as a removal plus an insertion, not as an in-place update.
         */
        override fun areItemsTheSame(old: EventItem, item: EventItem) = old == item
        override fun areContentsTheSame(old: EventItem, item: EventItem) = old == item
    }
}
