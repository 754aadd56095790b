/*
 * Shared test helpers: a lazily started local radio and readers that rebuild playback from the
 * stub ExoPlayer's log lines, each "<player id> <event> <value>". Tests advance time with
 * tourner() and poll with attendre().
 */
package com.eltavo.player

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The stub radio (stubs/radio.py), started once for all the tests, and what the players log. */
object Radio {
    val base: String by lazy {
        // The script's first stdout line is taken as the port, so reading it blocks until the
        // server prints it.
        val radio = ProcessBuilder("python3", "stubs/radio.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { radio.destroy() })
        "http://127.0.0.1:" + radio.inputStream.bufferedReader().readLine()
    }
}

fun lignes(): List<String> = ShadowLog.getLogsForTag("ExoPlayer").map { it.msg }

/** URLs played, in order. */
fun joues(): List<String> = lignes().filter { " plays " in it }.map { it.substringAfter(" plays ") }

/** What is heard: for each player not stopped, its current URL and volume. */
fun entendus(): Map<String, Float> {
    val urls = mutableMapOf<String, String>()
    val volumes = mutableMapOf<String, Float>()
    lignes().forEach { l ->
        val (id, quoi, valeur) = (l.split(" ", limit = 3) + "").take(3)
        when (quoi) {
            "plays" -> urls[id] = valeur
            "volume" -> volumes[id] = valeur.toFloat()
            "stopped", "ended" -> urls.remove(id)
        }
    }
    // A player that never logged a volume counts as 1f, the stub's starting volume.
    return urls.entries.associate { it.value to (volumes[it.key] ?: 1f) }
}

/** One second of the main looper's clock, a tenth of a second of real time for the network. */
fun tourner() {
    Thread.sleep(100)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

fun attendre(condition: () -> Boolean) {
    // Polls for up to 150 simulated seconds, about 15 s of real sleep, then fails through the
    // assertion.
    repeat(150) { if (condition()) return; tourner() }
    assertTrue(condition())
}
