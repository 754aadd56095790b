/*
 * Builds the ambient player from the launching intent's extras and stops it on destroy. The
 * timezone is set before apply(), which gets the parsed ambiance JSON, or null when that extra is
 * absent; the two other suppliers always answer false.
 */
package com.eltavo.player

import android.app.Activity
import android.os.Bundle
import com.eltavo.player.player.AmbientAudioPlayer
import org.json.JSONObject

/** Lance la musique d'ambiance décrite par les extras "server", "timezone" et "ambiance". */
class MainActivity : Activity() {
    private lateinit var ambiance: AmbientAudioPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val server = intent.getStringExtra("server") ?: ""
        ambiance = AmbientAudioPlayer(this, { server }, { false }, { false })
        ambiance.setTimezone(intent.getStringExtra("timezone"))
        ambiance.apply(intent.getStringExtra("ambiance")?.let { JSONObject(it) })
    }

    override fun onDestroy() {
        ambiance.stop()
        super.onDestroy()
    }
}
