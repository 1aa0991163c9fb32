/*
 * Shows a flat list of date header rows and sale card rows in a RecyclerView. The row's class
 * decides its view type. Lists go through ListAdapter, whose diff callback matches headers by date
 * and cards by sale id, then compares contents by equality so only changed rows rebind.
 * onCreateViewHolder and onBindViewHolder both rely on getItemViewType returning 0 for headers and
 * 1 otherwise. The casts in onBindViewHolder assume that pairing holds.
 */
package com.drarevo.android.sales

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.drarevo.android.R

class SalesAdapter : ListAdapter<SalesItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<SalesItem>() {
    /**
     * Items of different kinds never count as the same. A header replaced by a card is therefore
     * handled as a removal plus an insertion.
     */
    override fun areItemsTheSame(old: SalesItem, item: SalesItem): Boolean =
        when {
            old is SalesItem.Header && item is SalesItem.Header -> old.date == item.date
            old is SalesItem.Card && item is SalesItem.Card -> old.sale.id == item.sale.id
            else -> false
        }

    /**
     * Depends on SalesItem's equals to decide whether a matched row needs rebinding.
     */
    override fun areContentsTheSame(old: SalesItem, item: SalesItem): Boolean = old == item
}) {
    // Type 0 must stay paired with the header layout and HeaderHolder below, because
    // onBindViewHolder casts on that assumption.
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is SalesItem.Header) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            HeaderHolder(inflater.inflate(R.layout.item_event_date_header, parent, false))
        } else {
            CardHolder(inflater.inflate(R.layout.list_item_sale, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is SalesItem.Header -> (holder as HeaderHolder).date.text = item.date
            is SalesItem.Card -> (holder as CardHolder).bind(item)
        }
    }

    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.textDateHeader)
    }

    class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val sku: TextView = view.findViewById(R.id.saleSKU)
        private val quantity: TextView = view.findViewById(R.id.saleQuantity)
        private val name: TextView = view.findViewById(R.id.saleName)
        private val date: TextView = view.findViewById(R.id.saleDate)
        private val status: TextView = view.findViewById(R.id.saleInvoiceStatus)
        private val source: TextView = view.findViewById(R.id.saleSource)

        fun bind(item: SalesItem.Card) {
            val sale = item.sale
            sku.text = sale.sku
            // A null quantity shows as empty text rather than the word null.
            quantity.text = sale.quantity?.toString().orEmpty()
            name.text = sale.name
            date.text = item.dateTime
            source.text = sale.source
            // Any status other than the three listed, including an empty string, shows the
            // awaiting label.
            val label = when (sale.invoiceStatus) {
                "processing" -> R.string.sales_invoice_processing
                "invoiced" -> R.string.sales_invoice_done
                "partial" -> R.string.sales_invoice_partial
                else -> R.string.sales_invoice_awaiting
            }
            // The label is resolved to text first and then inserted into the sales_invoice_line
            // format string.
            status.text = itemView.context.getString(
                R.string.sales_invoice_line,
                itemView.context.getString(label)
            )
        }
    }
}
