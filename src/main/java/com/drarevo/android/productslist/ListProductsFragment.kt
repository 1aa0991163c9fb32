/*
 * Creates a ListProductsFragment whose arguments Bundle holds the given tag name under the key
 * "parentCode". All its other behavior is inherited from ListTagsFragment.
 */
package com.drarevo.android.productslist

import android.os.Bundle

class ListProductsFragment : ListTagsFragment() {

    companion object {
        fun newInstance(tagName: String): ListProductsFragment {
            val fragment = ListProductsFragment()
            val args = Bundle().apply {
                putString("parentCode", tagName) // Store tagName as the parent code
            }
            fragment.arguments = args
            return fragment
        }
    }
}
