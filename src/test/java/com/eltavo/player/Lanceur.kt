/*
 * Runs MainActivity under Robolectric with its server, ambiance and timezone extras read from
 * system properties of the same names, for duree seconds (30 by default). ShadowLog goes to
 * standard output so the player's log lines show live.
 */
package com.eltavo.player

import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Not a test: the host's part, to start the app by hand (see README). */
@RunWith(RobolectricTestRunner::class)
class Lanceur {
    @Test
    fun lancer() {
        ShadowLog.stream = System.out
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        listOf("server", "ambiance", "timezone").forEach { intent.putExtra(it, System.getProperty(it)) }
        val activite = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val fin = System.currentTimeMillis() + 1000L * System.getProperty("duree", "30").toLong()
        while (System.currentTimeMillis() < fin) {
            // The sleep gives the players' network threads real time, and idling moves the paused
            // main looper ahead by the same 50 ms so posted callbacks keep pace.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        activite.destroy()
    }
}
