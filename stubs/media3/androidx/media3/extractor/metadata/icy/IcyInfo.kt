// Stand-in for media3's IcyInfo: one ICY metadata block, its bytes as the stream sent them.
package androidx.media3.extractor.metadata.icy

import androidx.media3.common.Metadata

/**
 * Keeps only the raw bytes; media3's IcyInfo also holds the parsed title and url.
 */
class IcyInfo(val rawMetadata: ByteArray) : Metadata.Entry
