/*
 * Tests ScheduleEval at fixed instants built from a Paris-local date and time at +01:00, so no
 * case depends on the real clock. Cases cover end-exclusive hours, weekday filters, overnight
 * blocks, inclusive date bounds and the zone fallback.
 */
package com.eltavo.player.player

import com.eltavo.player.player.ScheduleEval.Block
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.ZonedDateTime
import java.util.TimeZone

class ScheduleEvalTest {
    /** Whether [b] holds at [heure] on [date] in Paris, read in [zone]. 2026-12-16 is a Wednesday (3). */
    private fun actif(b: Block, heure: String, date: String = "2026-12-16", zone: String? = "Europe/Paris") =
        ScheduleEval.isItemActiveNow(listOf(b), ZonedDateTime.parse("${date}T$heure+01:00").toInstant().toEpochMilli(), zone)

    @Test
    fun joursEtHeures() {
        val matin = Block(setOf(3), "08:00", "12:00", null, null)
        // 08:00 holds and 12:00 does not: the end minute is excluded.
        assertEquals(listOf(false, true, false), listOf("07:59", "08:00", "12:00").map { actif(matin, it) })
        assertEquals(listOf(false, true), listOf(setOf(4), emptySet()).map { actif(matin.copy(days = it), "09:00") })
        assertEquals(true, actif(Block(emptySet(), "00:00", "24:00", null, null), "23:59"))
    }

    @Test
    fun creneauQuiPasseMinuitAppartientAuJourDeSonDebut() {
        val nuit = Block(setOf(2), "22:00", "02:00", null, null)
        // Wednesday 01:00 belongs to Tuesday's block, so it holds; Wednesday 23:00 would start
        // Wednesday's block, which days excludes.
        assertEquals(listOf(true, false, false), listOf("01:00", "02:00", "23:00").map { actif(nuit, it) })
    }

    @Test
    fun bornesDeDatesIncluses() {
        val b = Block(emptySet(), "00:00", "24:00", "2026-12-16", "2026-12-17")
        assertEquals(listOf(false, true, true, false), listOf("15", "16", "17", "18").map { actif(b, "12:00", "2026-12-$it") })
    }

    @Test
    fun fuseauDuSiteSinonCeluiDeLAppareil() {
        val b = Block(emptySet(), "08:00", "12:00", null, null)
        // 09:00 in Paris is 03:00 in New York, before 08:00.
        assertEquals(false, actif(b, "09:00", zone = "America/New_York"))
        val appareil = TimeZone.getDefault()
        // The default zone is forced to Paris and restored in finally, so null and an unknown id
        // both fall back to it.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        try {
            assertEquals(listOf(true, true), listOf(null, "Nulle/Part").map { actif(b, "09:00", zone = it) })
        } finally {
            TimeZone.setDefault(appareil)
        }
    }
}
