/*
 * Tests the ambient player against the local radio by reading only what the stub players log. The
 * player is built lazily on first use and stopped after every test; JSON paths are relative and
 * expected played under the server base.
 */
package com.eltavo.player.player

import android.os.Looper
import com.eltavo.player.Radio.base
import com.eltavo.player.attendre
import com.eltavo.player.entendus
import com.eltavo.player.joues
import com.eltavo.player.lignes
import com.eltavo.player.tourner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class AmbientAudioPlayerTest {
    private var suiveur = false
    private var autreSon = false
    /**
     * The lambdas read suiveur and autreSon at each call, so a test flips them mid-run without
     * rebuilding the player.
     */
    private val ambiance by lazy { AmbientAudioPlayer(RuntimeEnvironment.getApplication(), { base }, { suiveur }, { autreSon }) }
    private val radio get() = "$base/radio"

    private fun appliquer(json: String) = ambiance.apply(JSONObject(json))

    @After
    fun fin() = ambiance.stop()

    @Test
    fun radioResolueSurLeServeurMonteEnFonduJusquAuVolume() {
        appliquer("""{"stream_url":"/radio"}""")
        attendre { entendus()[radio] == 0.4f }
        assertEquals(listOf(radio), joues())
        // The fade is judged from the logged volumes: the first is 0 and some later one lies
        // strictly between 0 and the 0.4 target.
        val volumes = lignes().filter { " volume " in it }.map { it.substringAfterLast(' ').toFloat() }
        assertEquals(0f, volumes.first())
        assertTrue(volumes.any { it > 0f && it < 0.4f })
    }

    @Test
    fun morceauxJouesTourATourEnBoucleEtMelanges() {
        appliquer("""{"source":"tracks","tracks":[{"url":"/a?duree=1"},{"url":"/b?duree=1"}]}""")
        attendre { joues().size >= 3 }
        // With no shuffle the tracks play in list order and wrap back to the first.
        assertEquals(listOf("$base/a?duree=1", "$base/b?duree=1", "$base/a?duree=1"), joues().take(3))
        appliquer("""{"source":"tracks","shuffle":true,"tracks":[{"url":"/a?duree=1"},{"url":"/b?duree=1"}]}""")
        // Shuffling is recognised only by the stub's "(shuffled)" suffix, not by the order played.
        attendre { lignes().any { it.endsWith("(shuffled)") } }
    }

    @Test
    fun pubBasculeSurLePremierRelaisPretPuisRevientAuTitreSuivant() {
        val pub = "$base/radio?pub=2,3"
        appliquer("""{"stream_url":"/radio?pub=2,3","eviter_pubs":true,"relais_urls":["/relais1","/relais2"],"secours_url":"/secours"}""")
        // While the stream is held at 0 the first relay carries the volume; the next lines show
        // the second relay running too, silent.
        attendre { entendus()["$base/relais1"] == 0.4f && entendus()[pub] == 0f }
        assertEquals(setOf(pub, "$base/relais1", "$base/relais2"), entendus().keys)
        assertEquals(0f, entendus()["$base/relais2"])
        attendre { entendus()[pub] == 0.4f && entendus()["$base/relais1"] == 0f }
    }

    @Test
    fun pubSansTitreDeFinRendLaRadioQuandSaDureeEstPassee() {
        // Announced as 0.5 s, the ad lasts 30 s; the relay is the secours_url as relais_urls gives none.
        val pub = "$base/radio?pub=1,30,0.5"
        appliquer("""{"stream_url":"/radio?pub=1,30,0.5","eviter_pubs":true,"relais_urls":[""],"secours_url":"/secours"}""")
        attendre { entendus()["$base/secours"] == 0.4f }
        attendre { entendus()[pub] == 0.4f }
    }

    @Test
    fun fluxTermineRelanceEtReentendu() {
        appliquer("""{"stream_url":"/radio?duree=3"}""")
        // Two plays lines for the same URL show the ended stream was started again and must then
        // be heard at 0.4.
        attendre { joues().size == 2 && entendus()["$radio?duree=3"] == 0.4f }
    }

    @Test
    fun duckBaisseAuCinquiemeQuandUnAutreSonJoue() {
        appliquer("""{"stream_url":"/radio","volume":0.5}""")
        attendre { entendus()[radio] == 0.5f }
        autreSon = true
        // 0.1 is a fifth of the 0.5 volume; with duck false the volume returns to 0.5 although
        // autreSon stays true.
        attendre { entendus()[radio] == 0.1f }
        appliquer("""{"stream_url":"/radio","volume":0.5,"duck":false}""")
        attendre { entendus()[radio] == 0.5f }
    }

    @Test
    fun heuresDeDiffusionDansLeFuseauDuSite() {
        // Kiritimati (UTC+14) and Etc/GMT+12 (UTC-12) are always on different days.
        val jour = ZonedDateTime.now(ZoneId.of("Pacific/Kiritimati")).dayOfWeek.value
        ambiance.setTimezone("Etc/GMT+12")
        appliquer("""{"stream_url":"/radio","hours":{"enabled":true,"days":[$jour]}}""")
        repeat(5) { tourner() }
        // No prepares line means nothing was even prepared while outside the hours.
        assertTrue(lignes().none { " prepares " in it })
        ambiance.setTimezone("Pacific/Kiritimati")
        attendre { entendus()[radio] == 0.4f }
        ambiance.setTimezone("Etc/GMT+12")
        // Leaving the hours must silence what already plays, not only block new plays.
        attendre { entendus().isEmpty() }
    }

    @Test
    fun suiveurNeJoueRien() {
        suiveur = true
        appliquer("""{"stream_url":"/radio"}""")
        repeat(5) { tourner() }
        assertTrue(lignes().none { " prepares " in it })
        suiveur = false
        attendre { entendus()[radio] == 0.4f }
        suiveur = true
        // Turning follower mode on during playback must empty what is heard.
        attendre { entendus().isEmpty() }
    }

    @Test
    fun alerteEtAppelCoupentLeSonEnFondu() {
        appliquer("""{"stream_url":"/radio"}""")
        attendre { entendus()[radio] == 0.4f }
        ambiance.setAlerteMuette(true)
        // Muting fades to 0 but the URL stays in entendus(), so the stream keeps running silently.
        attendre { entendus()[radio] == 0f }
        ambiance.setAlerteMuette(false)
        attendre { entendus()[radio] == 0.4f }
        ambiance.setAppelMuet(true)
        attendre { entendus()[radio] == 0f }
    }

    @Test
    fun stopEtReglagesRefusesLiberentTout() {
        // Each refused setting (null, a stream with no URL, an empty track list) must stop
        // everything at once, with no looper idling before the check.
        for (refus in listOf<String?>(null, """{"source":"stream"}""", """{"source":"tracks","tracks":[]}""")) {
            appliquer("""{"stream_url":"/radio"}""")
            attendre { radio in entendus() }
            ambiance.apply(refus?.let { JSONObject(it) })
            assertTrue(entendus().isEmpty())
        }
        appliquer("""{"stream_url":"/radio"}""")
        attendre { radio in entendus() }
        ambiance.stop()
        assertTrue(entendus().isEmpty())
    }

    @Test
    fun urlMorteRetenteeApres5sPendantQueLeRelaisJoue() {
        val erreurs = { lignes().count { " error: " in it } }
        appliquer("""{"stream_url":"/mort","eviter_pubs":true,"relais_urls":["/relais"]}""")
        attendre { erreurs() == 1 }
        // Three simulated seconds after the first error there must still be just one, so the retry
        // waits longer; the next wait shows a second attempt with the relay playing meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Thread.sleep(300)
        assertEquals(1, erreurs())
        attendre { erreurs() == 2 && entendus()["$base/relais"] == 0.4f }
        // Volume, duck and hours only retune the running relay.
        appliquer("""{"stream_url":"/mort","eviter_pubs":true,"relais_urls":["/relais"],"volume":0.8,"duck":false,"hours":{"enabled":false}}""")
        attendre { entendus()["$base/relais"] == 0.8f }
        // Only the relay was ever played, so the new settings restarted nothing.
        assertEquals(listOf("$base/relais"), joues())
    }
}
