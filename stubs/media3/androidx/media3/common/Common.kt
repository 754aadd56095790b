// Stand-in for androidx.media3's common types, which no registry here serves: only the members
// that AmbientAudioPlayer calls. ExoPlayer.kt, beside it, does the player's work.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri) {
    companion object {
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}

/** Timed metadata read from a stream, one entry or more. */
class Metadata(private vararg val entries: Entry) {
    interface Entry

    fun length() = entries.size

    fun get(index: Int) = entries[index]
}

/**
 * Takes no error code, unlike media3's PlaybackException, whose constructor also takes one and
 * exposes it as errorCode.
 */
class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}

        fun onPlayerError(error: PlaybackException) {}

        fun onMetadata(metadata: Metadata) {}
    }

    companion object {
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ALL = 2
    }
}
