/*
 * Decides whether an item is active at a given instant from weekly time blocks read in a chosen
 * zone; any single matching block is enough. Hours are compared as minutes since midnight, and the
 * early hours of an overnight block are checked against the previous day's weekday and date
 * bounds.
 */
package com.eltavo.player.player

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Heures de diffusion : un élément est actif quand l'un de ses créneaux tient à cet instant. */
object ScheduleEval {
    /**
     * [days] are ISO numbers, 1 = Monday to 7 = Sunday, empty meaning every day. [start] and [end]
     * are "HH:mm", [end] may be "24:00", and an end before the start runs past midnight: the hours
     * after midnight then belong to the day the block began. [from] and [until] ("yyyy-MM-dd", both
     * included) are the first and the last day on which the block holds, null meaning no bound.
     */
    data class Block(val days: Set<Int>, val start: String, val end: String, val from: String?, val until: String?)

    /** [timezone] is an IANA zone; null or unknown means the device's zone. */
    fun isItemActiveNow(blocks: List<Block>, nowMs: Long, timezone: String?): Boolean {
        /**
         * ZoneId.of throws on null just as on an unknown id, and runCatching turns both into the
         * device zone.
         */
        val zone = runCatching { ZoneId.of(timezone) }.getOrElse { ZoneId.systemDefault() }
        val now = Instant.ofEpochMilli(nowMs).atZone(zone)
        val minute = now.hour * 60 + now.minute
        return blocks.any { b ->
            val start = minutes(b.start)
            val end = minutes(b.end)
            val overnight = start > end
            val inHours = if (overnight) minute >= start || minute < end else minute >= start && minute < end
            // Example: 22:00–02:00 gives start 1320 and end 120, so at 01:00 (60) the block is in
            // hours and the date is yesterday's. "24:00" gives 1440, so 00:00–24:00 covers every
            // minute.
            val day = if (overnight && minute < end) now.toLocalDate().minusDays(1) else now.toLocalDate()
            inHours && (b.days.isEmpty() || day.dayOfWeek.value in b.days) &&
                (b.from == null || day >= LocalDate.parse(b.from)) && (b.until == null || day <= LocalDate.parse(b.until))
        }
    }

    private fun minutes(hhmm: String) = hhmm.substringBefore(':').toInt() * 60 + hhmm.substringAfter(':').toInt()
}
