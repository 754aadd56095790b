// Stand-in for media3's ExoPlayer, which no registry here serves. It does a player's work but
// makes no sound: prepare() opens the current item over HTTP on a thread of its own, asking for
// ICY metadata, reads the audio bytes and drops them. In place of sound it logs (tag "ExoPlayer")
// each item it starts, each change of volume, each error and the end, so that a run shows what
// would be heard.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.icy.IcyInfo
import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class ExoPlayer private constructor() : Player {
    /**
     * The context is ignored, while media3's Builder keeps it for the player's services.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = ExoPlayer()
    }

    private val id = "p" + count.incrementAndGet()
    /** Listener calls arrive on the looper of the thread that built the player. */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var items = listOf<MediaItem>()
    @Volatile private var stopped = false
    @Volatile private var connection: HttpURLConnection? = null
    var repeatMode = Player.REPEAT_MODE_OFF
    var shuffleModeEnabled = false
    /** Kept only: the items play as soon as their stream answers. */
    var playWhenReady = false
    var volume = 1f
        set(value) {
            if (value != field) Log.i(TAG, "$id volume $value")
            field = value
        }

    fun setMediaItem(item: MediaItem) = setMediaItems(listOf(item))

    fun setMediaItems(items: List<MediaItem>) {
        this.items = items
    }

    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    fun prepare() {
        // The order is drawn once per prepare(); media3 applies a shuffle change at once, while
        // here it waits for the next prepare().
        val order = if (shuffleModeEnabled) items.shuffled() else items
        Log.i(TAG, "$id prepares ${order.map { it.uri }}" + if (shuffleModeEnabled) " (shuffled)" else "")
        thread(isDaemon = true, name = id) {
            try {
                do order.forEach { play(it) } while (repeatMode == Player.REPEAT_MODE_ALL && order.isNotEmpty() && !stopped)
                if (!stopped) Log.i(TAG, "$id ended")
                dispatch { it.onPlaybackStateChanged(Player.STATE_ENDED) }
            } catch (e: IOException) {
                if (!stopped) {
                    Log.w(TAG, "$id error: $e")
                    val error = PlaybackException(e.message, e)
                    dispatch { it.onPlayerError(error) }
                }
            }
        }
    }

    /** Plays one item to its end; ICY metadata blocks come every `icy-metaint` audio bytes. */
    private fun play(item: MediaItem) {
        if (stopped) return
        val c = URL(item.uri.toString()).openConnection() as HttpURLConnection
        connection = c
        try {
            c.setRequestProperty("Icy-MetaData", "1")
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${c.responseCode} on ${item.uri}")
            if (stopped) return
            Log.i(TAG, "$id plays ${item.uri}")
            dispatch { it.onPlaybackStateChanged(Player.STATE_READY) }
            val metaint = c.getHeaderFieldInt("icy-metaint", 0)
            val input = DataInputStream(c.inputStream)
            val buffer = ByteArray(8192)
            var left = metaint
            while (!stopped) {
                val n = input.read(buffer, 0, if (metaint > 0) minOf(buffer.size, left) else buffer.size)
                if (n < 0) return
                left -= n
                if (metaint > 0 && left == 0) {
                    left = metaint
                    val size = input.read() * 16
                    if (size < 0) return
                    val block = ByteArray(size).also { input.readFully(it) }
                    // The block is padded with zeros up to a multiple of 16 bytes.
                    val raw = block.copyOf(block.indexOfLast { it != 0.toByte() } + 1)
                    if (raw.isNotEmpty()) dispatch { it.onMetadata(Metadata(IcyInfo(raw))) }
                }
            }
        } finally {
            c.disconnect()
        }
    }

    private fun dispatch(event: (Player.Listener) -> Unit) {
        handler.post { if (!stopped) listeners.forEach(event) }
    }

    /**
     * Stopping is final here, unlike media3, where a stopped player can be prepared again and
     * keeps notifying listeners: later prepare() calls play nothing and every event is dropped.
     */
    fun stop() {
        if (!stopped) Log.i(TAG, "$id stopped")
        stopped = true
        connection?.disconnect()
    }

    fun release() {
        stop()
        listeners.clear()
    }

    private companion object {
        const val TAG = "ExoPlayer"
        val count = AtomicInteger()
    }
}
