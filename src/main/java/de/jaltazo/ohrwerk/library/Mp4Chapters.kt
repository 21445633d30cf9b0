package de.jaltazo.ohrwerk.library

import java.io.File
import java.io.RandomAccessFile

/**
 * Minimal reader for MP4 chapters. It understands:
 *  - Nero chapters (`moov.udta.chpl`), and
 *  - QuickTime chapters (a track referenced via a `chap` track reference).
 * Everything is read defensively — any malformed file returns an empty list, never an exception.
 */
object Mp4Chapters {
    /**
     * One chapter: the trimmed title and its start time in seconds.
     */
    data class Mark(val title: String, val start: Double)

    /**
     * Scans top-level atoms from offset 0 to the file length and uses the first moov. QuickTime
     * chapters are tried first, and Nero chapters only when that list is empty. Catching Throwable
     * turns any read past end of file, or any other failure, into an empty list.
     */
    fun read(file: File): List<Mark> =
        try {
            RandomAccessFile(file, "r").use { raf ->
                val moov = children(raf, 0, raf.length()).firstOrNull { it.type == "moov" } ?: return@use emptyList()
                val moovKids = children(raf, moov.bodyStart, moov.end)
                quickTimeChapters(raf, moovKids).ifEmpty { neroChapters(raf, moovKids) }
            }
        } catch (_: Throwable) {
            emptyList()
        }

    /**
     * start is the file offset of the atom header. size counts the header too, so end is the
     * offset just past the atom and bodyStart skips the 8- or 16-byte header.
     */
    private class Atom(val type: String, val start: Long, val headerSize: Int, val size: Long) {
        val bodyStart: Long get() = start + headerSize
        val end: Long get() = start + size
    }

    private fun children(raf: RandomAccessFile, from: Long, to: Long): List<Atom> {
        val out = mutableListOf<Atom>()
        var pos = from
        // A header needs at least 8 bytes: a 4-byte big-endian size and a 4-byte type.
        while (pos + 8 <= to) {
            raf.seek(pos)
            var size = raf.readInt().toLong() and 0xFFFFFFFFL
            val type = ByteArray(4).also { raf.readFully(it) }.toString(Charsets.ISO_8859_1)
            var headerSize = 8
            // Size 1 means a 64-bit size follows the type, which makes the header 16 bytes. Size 0
            // means the atom runs to the end of the scanned range.
            if (size == 1L) {
                size = raf.readLong()
                headerSize = 16
            } else if (size == 0L) {
                size = to - pos
            }
            // A size smaller than its header, including a negative 64-bit value, ends the scan so
            // pos never stalls or moves backwards.
            if (size < headerSize) break
            out += Atom(type, pos, headerSize, size)
            pos += size
        }
        return out
    }

    /**
     * Descends one path step at a time and takes the first matching child at each level. It
     * returns null as soon as any step is missing.
     */
    private fun child(raf: RandomAccessFile, parent: Atom, vararg path: String): Atom? {
        var cur = parent
        for (t in path) cur = children(raf, cur.bodyStart, cur.end).firstOrNull { it.type == t } ?: return null
        return cur
    }

    /** QuickTime chapters: the `chap` track reference names a chapter track; its stts/stsc/stco/stsz
     *  tables locate per-sample titles (16-bit length + text), and that track's mdhd gives the
     *  timescale for the sample start times. */
    private fun quickTimeChapters(raf: RandomAccessFile, moov: List<Atom>): List<Mark> {
        val traks = moov.filter { it.type == "trak" }
        val chapIds =
            traks.flatMap { trak ->
                val chap = child(raf, trak, "tref", "chap") ?: return@flatMap emptyList()
                // Each chap entry is a 4-byte track ID. IDs from every trak are merged into one
                // set.
                val n = entryCount(raf, chap, 0, 4, Int.MAX_VALUE)
                val ids = IntArray(n) { raf.seek(chap.bodyStart + it * 4L); raf.readInt() }
                ids.asIterable()
            }.toSet()
        if (chapIds.isEmpty()) return emptyList()
        val text =
            traks.firstOrNull {
                val tid = trackId(raf, it)
                tid != null && tid in chapIds
            } ?: return emptyList()
        val mdhd = child(raf, text, "mdia", "mdhd") ?: return emptyList()
        raf.seek(mdhd.bodyStart)
        val version = raf.readUnsignedByte()
        // After 3 flag bytes, mdhd holds creation and modification times: 16 bytes in version 1, 8
        // otherwise. The timescale follows.
        raf.skipBytes(3 + if (version == 1) 16 else 8)
        val timescale = raf.readInt().toDouble()
        if (timescale <= 0) return emptyList()
        val stbl = child(raf, text, "mdia", "minf", "stbl") ?: return emptyList()
        val boxes = children(raf, stbl.bodyStart, stbl.end).associateBy { it.type }
        fun box(type: String) = boxes[type]
        // stsz → per-sample size (a non-zero first field is the fixed size of every sample)
        val stsz = box("stsz") ?: return emptyList()
        raf.seek(stsz.bodyStart + 4)
        val fixed = raf.readInt()
        val sampleCount = raf.readInt()
        val sizes =
            if (fixed != 0) {
                // The count is capped at file length divided by the fixed size. For example, fixed
                // 10, declared 1000 and a 5000-byte file give 500 samples. A negative fixed size
                // gives none.
                val n = if (fixed > 0) minOf(sampleCount.coerceAtLeast(0).toLong(), raf.length() / fixed).toInt() else 0
                IntArray(n) { fixed }
            } else {
                // After reading the count, the reader already sits at the first entry, 12 bytes
                // into the body.
                IntArray(entryCount(raf, stsz, 12, 4, sampleCount)) { raf.readInt() }
            }
        // stts → sample start times (in timescale units), expanded
        val stts = box("stts") ?: return emptyList()
        raf.seek(stts.bodyStart + 4)
        // Each 8-byte entry is a sample count and a duration. With timescale 1000, entry (3,
        // 60000) yields 0, 60 and 120 seconds. Expansion stops once there is a time for every
        // sample size.
        val entries = entryCount(raf, stts, 8, 8, raf.readInt())
        var t = 0L
        val times = mutableListOf<Double>() // secs
        for (e in 0 until entries) {
            if (times.size >= sizes.size) break
            val count = raf.readInt()
            val delta = raf.readInt().toLong() and 0xFFFFFFFFL
            repeat(minOf(count, sizes.size - times.size)) {
                times += t / timescale
                t += delta
            }
        }
        // chunk offsets (stco or co64)
        val chunkOffsets = mutableListOf<Long>()
        // If both stco and co64 are present, their offsets are appended in that order.
        box("stco")?.let { b ->
            raf.seek(b.bodyStart + 4)
            val n = entryCount(raf, b, 8, 4, raf.readInt())
            repeat(n) { chunkOffsets += raf.readInt().toLong() and 0xFFFFFFFFL }
        }
        box("co64")?.let { b ->
            raf.seek(b.bodyStart + 4)
            val n = entryCount(raf, b, 8, 8, raf.readInt())
            repeat(n) { chunkOffsets += raf.readLong() }
        }
        // stsc → samples per chunk
        val stsc = box("stsc") ?: return emptyList()
        raf.seek(stsc.bodyStart + 4)
        // Each stsc triple is (first chunk, samples per chunk, description index). Only the first
        // two are used.
        val runs =
            List(entryCount(raf, stsc, 8, 12, raf.readInt())) {
                val first = raf.readInt()
                val per = raf.readInt()
                Triple(first, per, raf.readInt())
            }
        // resolve each sample's file offset
        val offsets = mutableListOf<Long>()
        chunkOffsets.forEachIndexed { ci, start ->
            val chunkNumber = ci + 1
            // The matching run is the last one whose first chunk is at most this chunk number,
            // with 1 as the default. Runs (1,2) and (3,1) give chunks 1 and 2 two samples each,
            // and chunk 3 onward one each.
            val per = runs.lastOrNull { it.first <= chunkNumber }?.second ?: 1
            var off = start
            // Samples in a chunk lie back to back, so each offset advances by the previous
            // sample's size.
            repeat(minOf(per, sizes.size - offsets.size)) {
                if (offsets.size < sizes.size) {
                    offsets += off
                    off += sizes[offsets.size - 1]
                }
            }
        }
        // A sample is skipped when it has no start time or is shorter than the 2-byte length
        // prefix.
        return offsets.indices.mapNotNull { i ->
            if (i >= times.size || sizes[i] < 2) return@mapNotNull null
            raf.seek(offsets[i])
            // The big-endian 16-bit length is capped to the bytes left in the sample.
            val len = raf.readUnsignedShort().coerceAtMost(sizes[i] - 2)
            val bytes = ByteArray(len).also { raf.readFully(it) }
            val title =
                if (len >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
                    String(bytes, Charsets.UTF_16)
                } else {
                    String(bytes, Charsets.UTF_8)
                }
            Mark(title.trim(), times[i])
        }
    }

    private fun entryCount(raf: RandomAccessFile, box: Atom, skip: Int, entrySize: Int, declared: Int): Int {
        // Room is the bytes after skip, up to the box end or the file end, divided by the entry
        // size. For example, a 100-byte body with skip 8 and 8-byte entries gives 11, so a
        // declared 50 is clamped to 11 and a negative count to 0.
        val room = (minOf(box.end, raf.length()) - box.bodyStart - skip) / entrySize
        return declared.coerceIn(0, room.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt())
    }

    private fun trackId(raf: RandomAccessFile, trak: Atom): Int? {
        val tkhd = child(raf, trak, "tkhd") ?: return null
        raf.seek(tkhd.bodyStart)
        val version = raf.readUnsignedByte()
        raf.skipBytes(3)
        // After version and flags, tkhd has creation and modification times (16 or 8 bytes), then
        // the track ID.
        raf.skipBytes(if (version == 1) 16 else 8)
        return raf.readInt()
    }

    private fun neroChapters(raf: RandomAccessFile, moov: List<Atom>): List<Mark> {
        val udta = moov.firstOrNull { it.type == "udta" } ?: return emptyList()
        val chpl = children(raf, udta.bodyStart, udta.end).firstOrNull { it.type == "chpl" } ?: return emptyList()
        raf.seek(chpl.bodyStart)
        val version = raf.readUnsignedByte()
        raf.skipBytes(3)
        // Nonzero versions carry 4 extra bytes before the one-byte count, so at most 255 chapters
        // are read.
        if (version != 0) raf.skipBytes(4)
        val count = raf.readUnsignedByte()
        return List(count) {
            // Start times are in 100-nanosecond units, so 600,000,000 becomes 60.0 seconds. Each
            // title is a one-byte length followed by UTF-8 text.
            val start = raf.readLong() / 10_000_000.0
            val len = raf.readUnsignedByte()
            Mark(ByteArray(len).also { raf.readFully(it) }.toString(Charsets.UTF_8).trim(), start)
        }
    }
}
