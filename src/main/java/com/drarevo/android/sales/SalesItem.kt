/*
 * Row types for the sales list: date headers and sale cards.
 */
package com.drarevo.android.sales

sealed class SalesItem {
  data class Header(val date: String) : SalesItem()
  data class Card(val sale: Sale, val dateTime: String) : SalesItem()
}
