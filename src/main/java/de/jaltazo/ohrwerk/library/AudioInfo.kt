/*
 * Summarizes the audio tracks of a list of files in one object and renders its fields as German
 * display text. analyze opens each file with MediaExtractor, reads its first audio track and
 * collects distinct extensions, codec names and sample rates, the largest channel count and one
 * bitrate in kbit/s per file. Only when that channel count is 2 does channelBalance decode a
 * stretch of the first file, and MonoProcessor.occupiedSide then decides whether only one side
 * carries sound. The text getters read only the stored fields.
 */
package de.jaltazo.ohrwerk.library

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import de.jaltazo.ohrwerk.player.MonoProcessor
import de.jaltazo.ohrwerk.player.Side
import java.io.File
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.abs

/** Beschreibt die tatsächliche Tonspur eines Eintrags in passender Sprache. */
data class AudioInfo(
    val formats: List<String>,
    val codecs: List<String>,
    val bitrate: IntRange?,
    val sampleRates: List<Int>,
    val channels: Int?,
    val occupied: Side?,
    val bytes: Long
) {
    /**
     * occupied only matters for two channels; a null side gives plain "Stereo".
     */
    val channelText: String get() = when (channels) {
        null -> "–"
        1 -> "Mono"
        2 -> when (occupied) {
            Side.LEFT -> "Stereo, nur links belegt"
            Side.RIGHT -> "Stereo, nur rechts belegt"
            else -> "Stereo"
        }
        else -> "$channels Kanäle"
    }

    /**
     * Equal ends are shown once, so 64..64 gives "64 kbit/s" and 64..128 gives "64–128 kbit/s".
     */
    val bitrateText: String get() = bitrate?.let { r ->
        if (r.first == r.last) "${r.first} kbit/s" else "${r.first}–${r.last} kbit/s"
    } ?: "–"

    /** Klartext zur Klangtreue – beantwortet „klingt das gut?“. */
    val qualityText: String? get() = bitrate?.last?.let {
        // Judged on the upper end of the range, so a mix of 64..128 counts as "hohe Qualität"
        // because 128 is below 160.
        when {
            it < 48 -> "einfache Sprachqualität"
            it < 96 -> "gute Sprachqualität"
            it < 160 -> "hohe Qualität"
            else -> "sehr hohe Qualität"
        }
    }

    /**
     * Integer division by 100 cuts the rate to one decimal place in kHz: 44100 becomes 44.1 and
     * shows as "44,1 kHz", while 22050 becomes 22.0 and shows as "22 kHz". distinct runs after the
     * cut, so rates that cut to the same value appear once.
     */
    val sampleRateText: String get() = sampleRates
        .map { it / 100 / 10.0 }
        .distinct()
        .sorted()
        .joinToString(", ") { String.format(Locale.GERMANY, if (it % 1.0 == 0.0) "%.0f" else "%.1f", it) + " kHz" }
        .ifEmpty { "–" }

    companion object {
        /**
         * durations are matched to files by index and read as seconds in the fallback bitrate:
         * 1,440,000 bytes over 90 s gives 1,440,000·8/90/1000 = 128 kbit/s.
         */
        fun analyze(files: List<File>, durations: List<Double>): AudioInfo {
            val formats = mutableListOf<String>()
            val codecs = mutableListOf<String>()
            val bitrates = mutableListOf<Int>()
            val rates = mutableListOf<Int>()
            var channels: Int? = null
            files.forEachIndexed { i, file ->
                val ext = file.extension.uppercase()
                // The extension is recorded before the file is opened, so an unreadable file still
                // lists its format.
                if (ext !in formats) formats += ext

                val ex = MediaExtractor()
                try {
                    ex.setDataSource(file.absolutePath)
                    // A file without an audio track leaves the loop body here, and finally still
                    // releases the extractor.
                    val fmt = (0 until ex.trackCount)
                        .map { ex.getTrackFormat(it) }
                        .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                        ?: return@forEachIndexed
                    val mime = fmt.getString(MediaFormat.KEY_MIME) ?: ""
                    val codec = codecName(mime)
                    if (codec !in codecs) codecs += codec
                    if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        val rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        if (rate !in rates) rates += rate
                    }
                    if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        // Keeps the largest channel count across all files.
                        channels = maxOf(channels ?: 0, fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                    }
                    // Nennt der Container keine Bitrate, wird die
                    // durchschnittliche aus Größe und Länge errechnet.
                    val bps = if (fmt.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        // KEY_BIT_RATE is in bit/s, and the integer division truncates.
                        fmt.getInteger(MediaFormat.KEY_BIT_RATE) / 1000
                    } else {
                        durations.getOrNull(i)?.takeIf { it > 0 }
                            ?.let { (file.length() * 8 / it / 1000).toInt() }
                    }
                    // Zero or missing values are left out so they cannot pull down the lower end
                    // of the range.
                    if (bps != null && bps > 0) bitrates += bps
                } catch (e: Exception) {
                    // nicht lesbar: übergehen
                } finally {
                    ex.release()
                }
            }
            // Nur bei Stereo wird an der ersten Datei geprüft,
            // ob beide Kanäle bespielt sind.
            val side = if (channels == 2) files.firstOrNull()?.let(::channelBalance) else null
            // An empty bitrate list gives a null range, and bytes counts every file, including
            // unreadable ones.
            return AudioInfo(
                formats = formats,
                codecs = codecs,
                bitrate = bitrates.minOrNull()?.let { it..bitrates.max() },
                sampleRates = rates,
                channels = channels,
                occupied = side,
                bytes = files.sumOf { it.length() }
            )
        }

        /** Liest bis zu 30 Sekunden ab einem Zehntel der Laufzeit und stellt fest,
         *  ob wirklich ein Kanal still ist oder beide bespielt sind. */
        private fun channelBalance(file: File): Side? {
            // The extractor feeds compressed samples into a decoder, and the decoded output is
            // summed per channel.
            val ex = MediaExtractor()
            var codec: MediaCodec? = null
            return try {
                ex.setDataSource(file.absolutePath)
                val ti = (0 until ex.trackCount).firstOrNull {
                    ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: return null
                val fmt = ex.getTrackFormat(ti)
                ex.selectTrack(ti)
                // Without a duration, start is 0 and the scan begins at the start of the track.
                val total = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) else 0L
                val start = total / 10 // ab einem Zehntel der Laufzeit
                // Seeking to the nearest sync sample lets the decoder start on a decodable frame,
                // which may lie before start.
                ex.seekTo(start, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
                codec.configure(fmt, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                // Times are in microseconds, so this ends the window 30 s after start.
                val end = start + 30_000_000L
                var sumL = 0.0; var sumR = 0.0; var n = 0L
                var channels = 2
                var inputDone = false
                // The iteration cap ends the loop even if the decoder never reports end of stream.
                for (guard in 0 until 20000) {
                    if (!inputDone) {
                        val ii = codec.dequeueInputBuffer(10_000)
                        if (ii >= 0) {
                            val buf = codec.getInputBuffer(ii)!!
                            val size = ex.readSampleData(buf, 0)
                            // Once the extractor runs dry or passes the window, an empty
                            // end-of-stream buffer tells the decoder to flush what it still holds.
                            if (size < 0 || ex.sampleTime > end) {
                                codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(ii, 0, size, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                    // Output is polled on every pass, even after input has ended, until the
                    // end-of-stream flag comes back.
                    when (val oi = codec.dequeueOutputBuffer(info, 10_000)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                            channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        MediaCodec.INFO_TRY_AGAIN_LATER -> {}
                        else -> if (oi >= 0) {
                            // The output is read as interleaved 16-bit PCM in native byte order,
                            // so each pair of shorts is one left and one right sample.
                            val shorts = codec.getOutputBuffer(oi)!!.order(ByteOrder.nativeOrder()).asShortBuffer()
                            if (channels == 2) {
                                var i = 0
                                // info.size is in bytes and halving it gives the number of shorts;
                                // the condition only takes complete pairs.
                                while (i + 1 < info.size / 2) {
                                    // Dividing by 32768 scales each absolute sample to the range
                                    // 0..1.
                                    sumL += abs(shorts.get(i) / 32768.0)
                                    sumR += abs(shorts.get(i + 1) / 32768.0)
                                    n++; i += 2
                                }
                            }
                            // The buffer goes back to the decoder before a possible break.
                            codec.releaseOutputBuffer(oi, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                        }
                    }
                }
                // Without any stereo samples no side can be judged; otherwise the mean absolute
                // levels of both channels are compared.
                if (n == 0L) null
                else MonoProcessor.occupiedSide((sumL / n).toFloat(), (sumR / n).toFloat())
            } catch (e: Exception) {
                null
            } finally {
                // Errors while stopping the codec are swallowed so that the extractor below is
                // still released.
                runCatching { codec?.stop(); codec?.release() }
                ex.release()
            }
        }

        /**
         * Unknown types fall back to the upper-cased subtype, e.g. "audio/amr-wb" gives "AMR-WB".
         */
        private fun codecName(mime: String) = when (mime) {
            MediaFormat.MIMETYPE_AUDIO_MPEG -> "MP3"
            MediaFormat.MIMETYPE_AUDIO_AAC -> "AAC"
            MediaFormat.MIMETYPE_AUDIO_VORBIS -> "Vorbis"
            MediaFormat.MIMETYPE_AUDIO_OPUS -> "Opus"
            MediaFormat.MIMETYPE_AUDIO_FLAC -> "FLAC"
            MediaFormat.MIMETYPE_AUDIO_RAW -> "PCM (unkomprimiert)"
            "audio/alac" -> "Apple Lossless"
            else -> mime.removePrefix("audio/").uppercase()
        }
    }
}
