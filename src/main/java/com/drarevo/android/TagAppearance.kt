/*
 * Value type holding an image URL string and an optional color string.
 */
package com.drarevo.android

data class TagAppearance(val imageUrl: String, val color: String?)
