package com.drarevo.android.productslist

import androidx.recyclerview.widget.DiffUtil

// Products are the same item when their SKU matches; a changed field redraws the row.
class ProductDiffCallback : DiffUtil.ItemCallback<Product>() {
    override fun areItemsTheSame(oldItem: Product, newItem: Product) = oldItem.sku == newItem.sku
    override fun areContentsTheSame(oldItem: Product, newItem: Product) = oldItem == newItem
}
