/*
 * Shows products as rows with an image, SKU, description and quantity, and lets a caller change
 * one row's quantity. onBindViewHolder fills the texts, queues an image load through Coil's
 * singleton loader, then calls the holder's bind, which sets the same texts again and wires the
 * click listeners. A tap on the quantity text always reports the product through onItemClick,
 * while a tap on the whole row does so only when the adapter was built with selectWholeRow true.
 * updateProductQty submits a new list so ListAdapter can diff it.
 */
package com.drarevo.android.productslist

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import coil3.request.target
import com.drarevo.android.R

class ListProductAdapter(
    private val selectWholeRow: Boolean = false,
    private val onItemClick: (Product) -> Unit
) : ListAdapter<Product, ListProductAdapter.ViewHolder>(ProductDiffCallback()) {

    /**
     * Receives the adapter's selectWholeRow flag and callback so bind can attach listeners without
     * reaching back into the adapter.
     */
    class ViewHolder(
        view: View,
        private val selectWholeRow: Boolean,
        private val onItemClick: (Product) -> Unit
    ) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageProduct)
        val skuText: TextView = view.findViewById(R.id.textProductSku)
        val descriptionText: TextView = view.findViewById(R.id.textProductDescription)
        val qtyText: TextView = view.findViewById(R.id.textProductQty)

        fun bind(product: Product) {
            skuText.text = product.sku
            descriptionText.text = product.description
            qtyText.text = product.quantity.toString()

            // The flag is fixed for the whole adapter, so every holder either always or never gets
            // a row listener. When it does get one, the listener is reset to the current product
            // on each bind.
            if (selectWholeRow) {
                itemView.setOnClickListener {
                    onItemClick(product)
                }
            }

            qtyText.setOnClickListener {
                Log.d("drareVoLog", "Clicked QTY of: ${product.sku}")
                onItemClick(product)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_product, parent, false)
        return ViewHolder(view, selectWholeRow, onItemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val product = getItem(position)

        holder.skuText.text = product.sku
        holder.descriptionText.text = product.description
        holder.qtyText.text = product.quantity.toString()

        Log.d("drareVoLog", "Loading Image URL: ${product.imageUrl}")

        val imageRequest = ImageRequest.Builder(holder.itemView.context)
            .data(
                if (product.imageUrl.isEmpty()) {
                    R.drawable.logo_pallet
                } else {
                    product.imageUrl
                }
            )
            .placeholder(R.drawable.logo_pallet) // This shows logo_pallet *while loading*
            .error(R.drawable.logo_pallet)       // This shows logo_pallet *on error*
            .crossfade(true)
            .target(holder.imageView)
            .build()


        // The load runs asynchronously and writes into the holder's ImageView once it finishes.
        SingletonImageLoader.get(holder.imageView.context).enqueue(imageRequest)

        holder.bind(product)
    }

    /**
     * Only the first product whose SKU matches exactly gets the new quantity. If no SKU matches,
     * the method logs a warning and submits nothing.
     */
    fun updateProductQty(sku: String, newQty: Long) {
        // currentList is read-only, so a mutable copy is edited and then submitted as a new list
        // for the diff to compare against.
        val updatedList = currentList.toMutableList() // Copy of the current list

        val index = updatedList.indexOfFirst { it.sku == sku } // Find exact match by SKU

        if (index != -1) {
            updatedList[index] = updatedList[index].copy(quantity = newQty) // Only update the matching item
            submitList(updatedList) // Submit the updated list
        } else {
            Log.w("drareVoLog", "SKU $sku not found in current list.")
        }
    }

}
