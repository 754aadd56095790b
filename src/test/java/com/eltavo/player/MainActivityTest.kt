/*
 * Checks end to end that the activity's extras start the local radio at volume 0.4 and that
 * destroying the activity leaves nothing heard.
 */
package com.eltavo.player

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun lanceLaRadioDesExtrasEtLArreteALaFin() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.eltavo.player", app.packageName)
        // stream_url is a relative path; the test expects it played under the server extra.
        val intent = Intent(app, MainActivity::class.java).putExtra("server", Radio.base)
            .putExtra("timezone", "Europe/Paris").putExtra("ambiance", """{"stream_url":"/radio"}""")
        val activite = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        attendre { entendus()["${Radio.base}/radio"] == 0.4f }
        activite.destroy()
        assertTrue(entendus().isEmpty())
    }
}
