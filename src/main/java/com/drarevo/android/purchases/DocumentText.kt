/*
 * Turns raw Firestore field values into display text for purchase documents: titles, states,
 * dates, amounts, unit prices and quantities. The small converters text, number, money and
 * dateText normalise values first. documentAmounts, documentUnitPrice and documentQuantity then
 * pass the formatted number to emphasizeNumber, which styles that same substring. Null or
 * unparseable input gives an empty string rather than an error.
 */
package com.drarevo.android.purchases

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.drarevo.android.R
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

internal fun documentTitle(context: Context, fallback: Int, number: Any?, name: String): String {
    // Only a non-empty number is zero-padded: 7 gives "0007", and "12345" stays unchanged because
    // padStart never truncates.
    val formattedNumber = number.text().takeIf { it.isNotEmpty() }?.padStart(4, '0').orEmpty()
    // Blank parts are dropped, so 7 with a blank name gives just "0007", and a missing number with
    // a blank name falls back to the fallback resource.
    return listOf(formattedNumber, name)
        .filter { it.isNotBlank() }
        .joinToString(" · ")
        .ifBlank { context.getString(fallback) }
}

/**
 * A processingStatus of "failed" always wins. Otherwise the type's own field is used, then
 * processingStatus, so "open" shows as "Open" and two missing values give "".
 */
internal fun documentState(document: DocumentSnapshot, field: String): String =
    if (document.get("processingStatus") == "failed") {
        "Failed"
    } else {
        (document.get(field) ?: document.get("processingStatus")).text().replaceFirstChar { it.titlecase(Locale.UK) }
    }

internal fun documentAmounts(context: Context, vararg values: Pair<Int, Double?>): SpannedString =
    SpannableStringBuilder().apply {
        // Null amounts are skipped, and the separator goes only between appended parts, so (a,
        // null, b) yields "a · b".
        values.forEach { (resource, raw) ->
            raw?.let {
                val amount = it.money()
                if (isNotEmpty()) append(" · ")
                append(context.getString(resource, amount).emphasizeNumber(amount))
            }
        }
    }.let(::SpannedString)

internal fun documentUnitPrice(value: Double?, currency: String): CharSequence =
    value?.let {
        val amount = it.money()
        listOf(amount, currency).filter(String::isNotBlank).joinToString(" ").emphasizeNumber(amount)
    } ?: ""

internal fun documentQuantity(context: Context, value: Double?): CharSequence =
    value?.let {
        // Going through the Double's string avoids the long binary expansion that
        // BigDecimal(Double) gives. 2.0 becomes "2", and 1.0E7 becomes "10000000".
        val quantity = BigDecimal(it.toString()).stripTrailingZeros().toPlainString()
        context.getString(R.string.purchase_quantity, quantity).emphasizeNumber(quantity, 1.125f)
    } ?: ""

// Shows the last occurrence of the number in medium weight at a larger size.
private fun String.emphasizeNumber(
    number: String,
    scale: Float = 16f / 13f
): CharSequence {
    // When the number does not occur in the text, the text is returned without spans.
    val from = lastIndexOf(number).takeIf { it >= 0 } ?: return this
    val to = from + number.length
    return SpannableString(this).apply {
        setSpan(TypefaceSpan("sans-serif-medium"), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(RelativeSizeSpan(scale), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/**
 * Null becomes "" and surrounding whitespace is removed.
 */
internal fun Any?.text(): String = this?.toString()?.trim().orEmpty()
/**
 * "NaN" and "Infinity" parse as doubles but are rejected here, the same as non-numeric text.
 */
internal fun Any?.number(): Double? = text().toDoubleOrNull()?.takeIf { it.isFinite() }
/**
 * Locale.UK keeps a "." decimal point whatever the device locale, so 12.5 gives "12.50".
 */
internal fun Double?.money(): String = this?.let { "%.2f".format(Locale.UK, it) }.orEmpty()

internal fun dateText(value: Any?): String {
    val instant = when (value) {
        is Timestamp -> value.toDate().toInstant()
        is String -> runCatching { LocalDate.parse(value).toString() }.getOrNull()?.let { return it }
            ?: runCatching { Instant.parse(value) }.getOrNull()
        else -> null
    }
    return instant?.atZone(ZoneId.systemDefault())?.toLocalDate()?.toString().orEmpty()
}
