/*
 * Parses a company's sales summary document into a zone, a day, a configured flag and counts.
 * Missing or malformed fields fall back to defaults or null rather than failing.
 */
package com.drarevo.android.sales

import com.google.firebase.firestore.DocumentSnapshot
import java.time.LocalDate
import java.time.ZoneId

data class SalesSummary(
  val zone: ZoneId,
  val day: String,
  val configured: Boolean,
  val receivedCount: Long,
  val awaitingCount: Long?,
) {
  /**
   * Returns null when no channel is configured, and "0" when the stored day is not today in zone,
   * because the counts belong to an earlier day.
   */
  fun todayText(): String? = if (!configured) null else if (day == LocalDate.now(zone).toString()) receivedCount.toString() else "0"

  companion object {
    fun from(document: DocumentSnapshot): SalesSummary {
      // ZoneId.of throws for unknown ids, so both a missing and an invalid timeZone fall back to
      // Europe/London.
      val zone = try {
        ZoneId.of(document.getString("timeZone") ?: "Europe/London")
      } catch (e: Throwable) {
        ZoneId.of("Europe/London")
      }
      val configuredMap = document.get("configured") as? Map<*, *>
      val counts = document.get("counts") as? Map<*, *>
      // A channel counts only if it is one of these four and its flag is exactly true.
      val channels = listOf("ebay", "etsy", "woocommerce", "amazon").filter { configuredMap?.get(it) == true }
      val day = document.getString("day").orEmpty()
      return SalesSummary(
        zone = zone,
        day = day,
        configured = channels.isNotEmpty(),
        receivedCount = channels.sumOf { count(counts?.get(it)) ?: 0L },
        awaitingCount = if (document.getBoolean("awaitingReady") == true) count(document.get("awaitingCount")) else null,
      )
    }

    // Accepts only non-negative whole numbers that a double holds exactly.
    private fun count(value: Any?): Long? {
      val number = (value as? Number)?.toDouble() ?: return null
      // The upper bound is 2^53 - 1. For example, 3.0 gives 3, while 2.5, -1 or NaN give null, so
      // an invalid channel count adds zero.
      if (!number.isFinite() || number !in 0.0..9_007_199_254_740_991.0 || number % 1.0 != 0.0) return null
      return number.toLong()
    }
  }
}
