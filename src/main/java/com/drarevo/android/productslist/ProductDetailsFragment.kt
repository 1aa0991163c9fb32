/*
 * Shows the product details screen embedded in the page instead of as a dialog, with the SKU
 * passed through the arguments.
 */
package com.drarevo.android.productslist

import android.os.Bundle
import androidx.core.os.bundleOf

class ProductDetailsFragment : ListProductDetailsDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showsDialog = false
    }

    companion object {
        fun newInstance(sku: String): ProductDetailsFragment {
            return ProductDetailsFragment().apply {
                arguments = bundleOf("productSKU" to sku)
            }
        }
    }
}
