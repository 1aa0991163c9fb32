/*
 * Holds one page of tag codes, whether more pages follow, and optional appearances keyed by
 * string.
 */
package com.drarevo.android

data class TagPage(
    val codes: List<String>,
    val hasMore: Boolean,
    val appearances: Map<String, TagAppearance> = emptyMap(),
)
