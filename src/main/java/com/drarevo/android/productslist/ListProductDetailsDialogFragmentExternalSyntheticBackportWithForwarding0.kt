/*
 * Declares an empty public class with no members or behavior.
 */
package com.drarevo.android.productslist

public class ListProductDetailsDialogFragmentExternalSyntheticBackportWithForwarding0
