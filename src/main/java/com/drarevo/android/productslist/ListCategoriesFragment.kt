/*
 * Reuses ListTagsFragment's behaviour unchanged and declares no members of its own.
 */
package com.drarevo.android.productslist

class ListCategoriesFragment : ListTagsFragment()
