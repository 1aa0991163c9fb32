/*
 * Binds inventory cards to a RecyclerView and styles product cards and tag cards differently.
 * ListAdapter diffs each submitted list through Diff. onBindViewHolder then sets colours,
 * visibility and the click action according to whether the card is a Stock, and asks Coil's
 * singleton loader to fill the image. Holder looks up the row's four child views once per inflated
 * row.
 */
package com.drarevo.android.productslist

import android.graphics.Color
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.error
import coil3.request.placeholder
import coil3.request.target
import com.drarevo.android.R

/** Adapter of the inventory cards: a tag calls openTag, a product openProduct. */
class InventoryCardsAdapter(
    private val openTag: (String) -> Unit,
    private val openProduct: (Product) -> Unit,
) : ListAdapter<InventoryCard, InventoryCardsAdapter.Holder>(Diff) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val caption: TextView = view.findViewById(R.id.inventoryCardCaption)
        val image: ImageView = view.findViewById(R.id.inventoryCardImage)
        val accent: View = view.findViewById(R.id.inventoryTagAccent)
        val quantity: TextView = view.findViewById(R.id.inventoryCardQuantity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_inventory_card, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context
        // product is non-null exactly for Stock cards, and every styling branch below tests it, so
        // a Tag gets a white caption, a visible accent and a hidden quantity.
        val product = (item as? InventoryCard.Stock)?.product
        val tagColor = (item as? InventoryCard.Tag)?.appearance?.color
        holder.caption.text = item.code
        holder.caption.setBackgroundColor(ContextCompat.getColor(
            context,
            if (product == null) R.color.white else R.color.dark_grey,
        ))
        holder.caption.setTextColor(ContextCompat.getColor(
            context,
            if (product == null) R.color.dark_grey else R.color.white,
        ))
        // Product SKUs are never hyphenated; tag names hyphenate fully.
        holder.caption.setHyphenationFrequency(
            if (product == null) Layout.HYPHENATION_FREQUENCY_FULL else Layout.HYPHENATION_FREQUENCY_NONE
        )
        holder.accent.visibility = if (product == null) View.VISIBLE else View.GONE
        holder.accent.setBackgroundColor(
            if (tagColor != null && TAG_COLOR.matches(tagColor)) {
                Color.parseColor(tagColor)
            } else {
                ContextCompat.getColor(context, R.color.teal_accessible)
            }
        )
        holder.quantity.visibility = if (product == null) View.GONE else View.VISIBLE
        product?.let {
            // The limits are inclusive and the minimum is checked first. With minQuantity 2 and
            // alertQuantity 5, a quantity of 2 shows red, 4 shows yellow and 6 shows the primary
            // colour.
            val color = when {
                it.quantity <= it.minQuantity -> R.color.error_red
                it.quantity <= it.alertQuantity -> R.color.warning_yellow
                else -> R.color.primary_dark
            }
            holder.quantity.text = it.quantity.toString()
            holder.quantity.setBackgroundColor(ContextCompat.getColor(context, color))
            holder.quantity.setTextColor(ContextCompat.getColor(
                context,
                if (color == R.color.warning_yellow) R.color.dark_grey else R.color.white,
            ))
        }
        holder.itemView.contentDescription =
            product?.let { context.getString(R.string.inventory_card_stock, it.sku, it.quantity) }
                ?: item.code
        // A Stock card opens its product; any other card passes its code to openTag.
        holder.itemView.setOnClickListener {
            product?.let { openProduct(it) } ?: openTag(item.code)
        }
        // A blank URL loads the bundled pallet drawable directly, and the same drawable also shows
        // while loading and on failure.
        val target = if (item.imageUrl.isBlank()) R.drawable.logo_pallet else item.imageUrl
        SingletonImageLoader.get(context).enqueue(ImageRequest.Builder(context)
            .data(target)
            .placeholder(R.drawable.logo_pallet)
            .error(R.drawable.logo_pallet)
            .target(holder.image)
            .build())
    }

    private object Diff : DiffUtil.ItemCallback<InventoryCard>() {
        /**
         * Identity is the card's class plus its code, so a tag and a product with the same code
         * stay separate items. Content equality uses data-class equals.
         */
        override fun areItemsTheSame(old: InventoryCard, new: InventoryCard) =
            old::class == new::class && old.code == new.code
        override fun areContentsTheSame(old: InventoryCard, new: InventoryCard) = old == new
    }

    private companion object {
        val TAG_COLOR = Regex("#[0-9a-fA-F]{6}")
    }
}
