package com.drarevo.android.productslist

import com.drarevo.android.TagAppearance

/** A card of the inventory list: a product in stock or a tag. */
sealed interface InventoryCard {
    val code: String
    val imageUrl: String

    /**
     * Code and image come from the wrapped product, so they follow its SKU.
     */
    data class Stock(val product: Product) : InventoryCard {
        override val code get() = product.sku
        override val imageUrl get() = product.imageUrl
    }

    data class Tag(
        override val code: String,
        val appearance: TagAppearance?,
    ) : InventoryCard {
        /**
         * A tag without appearance gets a blank URL.
         */
        override val imageUrl get() = appearance?.imageUrl ?: ""
    }
}
