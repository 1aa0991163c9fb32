/*
 * Lists products passed in as parallel argument arrays and opens a product's details on tap, but
 * only for the company session the list was built for. Quantity updates that arrive as a
 * productUpdated fragment result refresh both the adapter row and the stored argument array, so a
 * recreated view shows the new value.
 */
package com.drarevo.android.productslist

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drarevo.android.CompanySession
import com.drarevo.android.R

class ProductSearchResultsFragment : Fragment(R.layout.fragment_product_search_results) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A list built for another company or a stale session shows nothing rather than mixing
        // data.
        if (!CompanySession.isCurrent() ||
            CompanySession.current?.id != requireArguments().getString("companyId")
        ) {
            return
        }
        // The four arrays are indexed together, so they must have equal length; newInstance builds
        // them from one list.
        val skus = requireArguments().getStringArray("skus").orEmpty()
        val names = requireArguments().getStringArray("names").orEmpty()
        val quantities = requireArguments().getLongArray("quantities") ?: longArrayOf()
        val images = requireArguments().getStringArray("images").orEmpty()

        val adapter = ListProductAdapter(selectWholeRow = true) { product ->
            if (!CompanySession.isCurrent() || parentFragmentManager.isStateSaved) return@ListProductAdapter
            parentFragmentManager.beginTransaction()
                .replace(R.id.mainFragmentContainer, ProductDetailsFragment.newInstance(product.sku))
                .addToBackStack(null)
                .commit()
        }

        view.findViewById<RecyclerView>(R.id.searchProductResults).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // Minimum and alert quantities are not passed in, so rows use their zero defaults.
        adapter.submitList(skus.indices.map { index ->
            Product(skus[index], names[index], quantities[index], images[index])
        })

        parentFragmentManager.setFragmentResultListener(
            "productUpdated",
            viewLifecycleOwner
        ) { _, result ->
            result.getString("sku")?.let { updatedSKU ->
                val index = skus.indexOf(updatedSKU)
                if (index >= 0) {
                    // Writing back into the arguments keeps the update across view recreation; an
                    // unknown SKU is still forwarded to the adapter.
                    quantities[index] = result.getLong("quantity")
                    requireArguments().putLongArray("quantities", quantities)
                }
                adapter.updateProductQty(updatedSKU, result.getLong("quantity"))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.product_search_results)
    }

    companion object {
        fun newInstance(companyId: String, products: List<Product>) =
            ProductSearchResultsFragment().apply {
                arguments = bundleOf(
                    "companyId" to companyId,
                    "skus" to products.map { it.sku }.toTypedArray(),
                    "names" to products.map { it.description }.toTypedArray(),
                    "quantities" to products.map { it.quantity }.toLongArray(),
                    "images" to products.map { it.imageUrl }.toTypedArray()
                )
            }
    }
}
