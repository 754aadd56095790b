package com.eltavo.player.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import org.json.JSONObject

/**
 * Lecteur de musique d'ambiance.
 *
 * Source `stream` : on joue l'URL telle quelle.
 *
 * Dissimulation des pubs : on garde EN PARALLÈLE, muets tant que la radio fonctionne, des
 * relais. Au signal `adw_ad`, on coupe le son de la radio et on bascule sur le premier relais
 * prêt, le temps de la publicité. On rebascule dès que la radio reparle (ou que la durée
 * de la pub est dépassée).
 *
 * Source `tracks` : la liste de morceaux, jouée en boucle.
 *
 * Toujours silencieux tant qu'une alerte ou un appel est coupé-son.
 */
class AmbientAudioPlayer(
    private val context: Context,
    /** URL racine du serveur, sert à résoudre les chemins relatifs. */
    private val serverBase: () -> String,
    private val estSuiveur: () -> Boolean,
    /** Vrai quand un autre son joue : l'ambiance baisse alors à 20 % si `duck` est actif. */
    private val autreSon: () -> Boolean,
    /** Journal lisible des événements (pub détectée, bascule). */
    private val journal: (String) -> Unit = {},
) {
    // A failing journal callback must not interrupt playback.
    private fun note(m: String) {
        Log.i(TAG, m); runCatching { journal(m) }
    }
    private val handler = Handler(Looper.getMainLooper())
    private var reglages: Reglages? = null
    private var alerteMuette = false
    private var appelMuet = false
    /** Fuseau horaire du site, utilisé pour comparer les heures de diffusion. */
    private var timezone: String? = null

    private data class Reglages(
        val source: String,
        val streamUrl: String?,
        val tracks: List<String>,
        val volume: Float,
        val shuffle: Boolean,
        val duck: Boolean,
        val hours: ScheduleEval.Block?,
        /** Moteurs de secours sur relais, muets tant que la radio fonctionne. */
        val relais: List<String>,
    ) {
        /**
         * Volume, duck and hours are left out, so changing them only retunes the running players
         * and never restarts them.
         */
        val signatureSource get() = "$source|$streamUrl|${tracks.joinToString(",")}|$shuffle|${relais.joinToString(",")}"
    }

    /** Un moteur joué (la radio OU un de ses relais), suivi séparément pour les fondus. */
    private inner class Flux(
        val urls: List<String>,
        val radio: Boolean,
        val boucle: Boolean,
        val melange: Boolean,
    ) {
        var player: ExoPlayer? = null
        var pret = false
        var volume = 0f
        /** Signal publicitaire reçu, jusqu'à quand on le croit. */
        var finPubMs = 0L
        var enPub = false
        /** Premières métadonnées déjà journalées, pour ne pas noyer le log. */
        var metaVue = false
        var relance: Runnable? = null
        val nom get() = urls.firstOrNull()?.substringAfterLast('/') ?: "?"
    }

    /** Un moteur par source jouable (la radio devant, les relais derrière muets). */
    private val flux = mutableListOf<Flux>()
    /** Celui dont on entend le son à cet instant. */
    private var actif: Flux? = null

    private val horloge = object : Runnable {
        override fun run() {
            evaluer(); handler.postDelayed(this, 1000L)
        }
    }

    fun setAlerteMuette(on: Boolean) { alerteMuette = on; evaluer() }
    fun setAppelMuet(on: Boolean) { appelMuet = on; evaluer() }

    fun apply(json: JSONObject?) {
        val avant = reglages
        // Unreadable settings count as no settings and stop the music.
        val nouveau = runCatching { lire(json) }.getOrElse { Log.w(TAG, "réglages illisibles : ${it.message}"); null }
        reglages = nouveau
        if (nouveau == null) {
            toutArreter(); handler.removeCallbacks(horloge); Log.i(TAG, "musique coupée"); return
        }
        // Source changée ou remplacée : on repart de zéro. Sinon on garde le son, le calage
        // horaire reprend tout seul à la prochaine seconde.
        if (avant == null || avant.signatureSource != nouveau.signatureSource) toutArreter()
        // Removing the runnable before posting it keeps a single one-second clock running, even
        // when apply is called several times.
        handler.removeCallbacks(horloge); handler.post(horloge)
        note(when {
            nouveau.source != "stream" -> "${nouveau.tracks.size} morceau(x)"
            nouveau.relais.isEmpty() -> "flux radio " + nouveau.streamUrl?.substringAfterLast('/')
            else -> "flux radio " + nouveau.streamUrl?.substringAfterLast('/') +
                " + ${nouveau.relais.size} relais pendant les pubs"
        })
    }

    fun stop() {
        handler.removeCallbacks(horloge); reglages = null; toutArreter()
    }

    private fun lire(o: JSONObject?): Reglages? {
        if (o == null) return null
        val source = o.optString("source", "stream")
        val base = serverBase().trimEnd('/')
        val rel = o.optString("stream_url", "").takeIf { it.isNotBlank() }
        val urlFlux = rel?.let { urlAbsolue(base, it) }
        val morceaux = mutableListOf<String>()
        o.optJSONArray("tracks")?.let { arr ->
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i)?.optString("url", "")?.takeIf { it.isNotBlank() } ?: continue
                morceaux.add(urlAbsolue(base, p))
            }
        }
        if (source == "stream" && urlFlux == null) return null
        if (source == "tracks" && morceaux.isEmpty()) return null

        val h = o.optJSONObject("hours")
        val hours = if (h != null && h.optBoolean("enabled", false)) {
            val jours = mutableSetOf<Int>()
            h.optJSONArray("days")?.let { a -> for (i in 0 until a.length()) jours.add(a.optInt(i)) }
            // Missing start or end times default to the whole day, 00:00 to 24:00.
            ScheduleEval.Block(jours, h.optString("start", "00:00"), h.optString("end", "24:00"), null, null)
        } else null

        // Relais de repli, seulement pour un flux radio dont on veut éviter les pubs.
        val relais = mutableListOf<String>()
        if (source == "stream" && o.optBoolean("eviter_pubs", false)) {
            o.optJSONArray("relais_urls")?.let { a ->
                for (i in 0 until a.length()) {
                    val chemin = a.optString(i, "").takeIf { it.isNotBlank() } ?: continue
                    relais.add(urlAbsolue(base, chemin))
                }
            }
            // secours_url is read only when relais_urls gives no usable entry.
            if (relais.isEmpty()) {
                o.optString("secours_url", "").takeIf { it.isNotBlank() }?.let { relais.add(urlAbsolue(base, it)) }
            }
        }
        // Sans la radio principale ni les doublons.
        val relaisNettoyes = relais.filter { it != urlFlux }.distinct()

        return Reglages(
            source = source, streamUrl = urlFlux, tracks = morceaux,
            volume = o.optDouble("volume", 0.40).toFloat().coerceIn(0f, 1f),
            shuffle = o.optBoolean("shuffle", false),
            duck = o.optBoolean("duck", true), hours = hours,
            relais = relaisNettoyes,
        )
    }

    private fun urlAbsolue(base: String, relatif: String): String =
        if (relatif.startsWith("/")) "$base$relatif" else relatif

    private fun dansLesHeures(r: Reglages): Boolean {
        val h = r.hours ?: return true
        return ScheduleEval.isItemActiveNow(listOf(h), System.currentTimeMillis(), timezone)
    }

    private fun construireFlux(r: Reglages) {
        flux.clear()
        if (r.source == "stream") {
            // streamUrl is non-null here because lire returns null for a stream source without a
            // URL.
            flux.add(Flux(listOf(r.streamUrl!!), radio = true, boucle = false, melange = false))
            // Les relais en lecture continue, prêts à prendre le relais sans délai quand la radio se tait.
            r.relais.forEach { flux.add(Flux(listOf(it), radio = true, boucle = false, melange = false)) }
        } else {
            flux.add(Flux(r.tracks, radio = false, boucle = true, melange = r.shuffle))
        }
    }

    private fun evaluer() {
        val r = reglages ?: return
        // Outside the hours, or as a follower, every player is released. The list is rebuilt on
        // the first evaluation back inside.
        if (!dansLesHeures(r) || estSuiveur()) { toutArreter(); return }
        if (flux.isEmpty()) construireFlux(r)

        // On veut entendre la radio quand elle parle, un relais quand elle est coupée
        // par la publicité.
        val maintenant = System.currentTimeMillis()
        // A flux with a pending restart is skipped until its delay has run out.
        flux.forEach { f ->
            if (f.player == null && f.relance == null) demarrer(f)
            // Filet de sécurité : on rend le son à la radio dès que le délai de la pub est
            // écoulé, même sans signal de fin.
            if (f.enPub && maintenant > f.finPubMs + 5_000) f.enPub = false
        }
        // Flux order sets priority: the radio comes first and relays follow, so the radio wins
        // whenever it is ready and not in an ad. If nothing qualifies, the radio is kept anyway,
        // even when it is not ready.
        val aJouer = flux.firstOrNull { it.pret && !it.enPub } ?: flux.first()
        if (aJouer !== actif) {
            // The first choice after a start is not logged, only later switches.
            if (actif != null) note(if (aJouer === flux.first()) "retour à la radio principale" else "bascule sur le relais ${aJouer.nom}")
            actif = aJouer
        }

        // Mutes target 0 but still fade instead of cutting.
        val cible = if (alerteMuette || appelMuet) 0f else {
            // Example: at volume 0.40 with ducking, the ambience drops to 0.08.
            if (r.duck && autreSon()) r.volume * 0.20f else r.volume
        }
        // Fondus : on ne coupe ni on n'allume brutalement.
        flux.forEach { f ->
            val voulu = if (f === aJouer) cible else 0f
            f.volume = fondu(f.volume, voulu)
            try { f.player?.volume = f.volume.coerceIn(0f, 1f) } catch (_: Throwable) {}
        }
    }

    // Each call covers 35 % of the remaining gap and snaps to the target under 0.01. Example: from
    // 0 to 0.40 it goes 0.14, 0.231, 0.290, and so on, reaching 0.40 after about 9 evaluations,
    // which is roughly 9 s on the clock.
    private fun fondu(actuel: Float, voulu: Float): Float {
        val pas = (voulu - actuel) * 0.35f
        val suivant = actuel + pas
        return if (kotlin.math.abs(voulu - suivant) < 0.01f) voulu else suivant
    }

    /** Lit les métadonnées ICY : début de pub (`adw_ad`) ou retour d'un titre. */
    private fun lireMetadonnees(f: Flux, metadata: Metadata) {
        for (i in 0 until metadata.length()) {
            val info = metadata.get(i) as? IcyInfo ?: continue
            val brut = try { String(info.rawMetadata, Charsets.UTF_8) } catch (_: Throwable) { continue }
            if (!f.metaVue) {
                f.metaVue = true
                note("métadonnées reçues de ${f.nom} : ${brut.take(160)}")
            }
            if (brut.contains("adw_ad='true'")) {
                val duree = Regex("durationMilliseconds='(\\d+)'").find(brut)?.groupValues?.get(1)?.toLongOrNull()
                if (!f.enPub) note("pub détectée sur ${f.nom} (${duree ?: "?"} ms)")
                f.enPub = true
                // With no duration in the metadata, the ad is assumed to last 60 s.
                f.finPubMs = System.currentTimeMillis() + (duree ?: 60_000L) + 1_500L
            } else if (brut.contains("StreamTitle=")) {
                if (f.enPub) note("fin de la pub sur ${f.nom}")
                f.enPub = false
            }
        }
        // Metadata re-evaluates at once instead of waiting up to a second for the clock.
        handler.post { evaluer() }
    }

    /**
     * Une erreur (flux coupé, URL morte) relance ce moteur-là après quelques secondes, sans
     * interrompre les autres : un relais prend la main en attendant.
     */
    private fun demarrer(f: Flux) {
        try {
            val p = ExoPlayer.Builder(context).build()
            // A single radio URL plays once with no repeat. Track lists loop, even with one track,
            // since they have radio = false.
            if (f.urls.size == 1 && f.radio) {
                p.setMediaItem(MediaItem.fromUri(Uri.parse(f.urls.first())))
                p.repeatMode = Player.REPEAT_MODE_OFF
            } else {
                p.setMediaItems(f.urls.map { MediaItem.fromUri(Uri.parse(it)) })
                p.repeatMode = if (f.boucle) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
                p.shuffleModeEnabled = f.melange
            }
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) f.pret = true
                    // Un flux terminé sans erreur est relancé comme un flux coupé.
                    if (playbackState == Player.STATE_ENDED) programmerRelance(f, 5_000L)
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.w(TAG, "erreur de lecture sur ${f.nom} : ${error.message}")
                    programmerRelance(f, 5_000L)
                }

                override fun onMetadata(metadata: Metadata) {
                    lireMetadonnees(f, metadata)
                }
            })
            // A new player always starts silent. The fade then brings it up, and only if it is the
            // one chosen.
            f.volume = 0f; f.pret = false
            p.volume = 0f
            p.prepare(); p.playWhenReady = true; f.player = p
        } catch (e: Throwable) {
            Log.w(TAG, "démarrage impossible sur ${f.nom} : ${e.message}"); programmerRelance(f, 5_000L)
        }
    }

    private fun programmerRelance(f: Flux, dans: Long) {
        // A pending restart makes this a no-op. Repeated errors therefore post only one delayed
        // runnable, and it only clears the flag. The next evaluer sees player == null and relance
        // == null and restarts the flux.
        if (f.relance != null) return
        liberer(f)
        val r = Runnable { f.relance = null }
        f.relance = r
        handler.postDelayed(r, dans)
    }

    private fun liberer(f: Flux) {
        val p = f.player ?: return
        // Clearing enPub means a restarted engine is not held back by an old ad signal.
        f.player = null; f.pret = false; f.enPub = false; f.volume = 0f
        try { p.stop(); p.release() } catch (_: Throwable) {}
    }

    private fun toutArreter() {
        // Pending restarts are cancelled before release so they cannot fire on a cleared list.
        flux.forEach { f -> f.relance?.let { handler.removeCallbacks(it) }; f.relance = null; liberer(f) }
        flux.clear(); actif = null
    }

    fun setTimezone(tz: String?) {
        timezone = tz
    }

    companion object {
        private const val TAG = "Ambiance"
    }
}
