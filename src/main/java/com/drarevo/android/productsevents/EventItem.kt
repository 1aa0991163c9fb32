/*
 * List rows for the events screen: a date header or a single product event.
 */
package com.drarevo.android.productsevents

sealed class EventItem {
    data class Header(val date: String) : EventItem()
    data class Event(val event: ProductEvent) : EventItem()
}
