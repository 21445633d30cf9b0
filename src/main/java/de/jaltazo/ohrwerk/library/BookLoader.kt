package de.jaltazo.ohrwerk.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.Chapter
import java.io.File

/** Builds a [Book] from one tagged audio file or a folder of parts, downscaling cover art. */
object BookLoader {
    private const val COVER_SIZE = 900

    private class Tags(
        val title: String?,
        val album: String?,
        val artist: String?,
        val author: String?,
        val duration: Double,
        val art: ByteArray?,
    )

    private fun tags(file: File, wantArt: Boolean): Tags {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(file.absolutePath)
            // Blank tags become null so the ?: fallbacks below apply.
            fun s(key: Int): String? = mmr.extractMetadata(key)?.trim()?.takeIf { it.isNotEmpty() }
            Tags(
                title = s(MediaMetadataRetriever.METADATA_KEY_TITLE),
                album = s(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                artist = s(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    ?: s(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
                author = s(MediaMetadataRetriever.METADATA_KEY_AUTHOR)
                    ?: s(MediaMetadataRetriever.METADATA_KEY_WRITER),
                duration = (s(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0,
                art = if (wantArt) mmr.embeddedPicture else null,
            )
        } catch (_: Exception) {
            // Any unreadable file yields zero duration and no tags, so callers always get a value.
            Tags(null, null, null, null, 0.0, null)
        } finally {
            // Wrapped so a failing release cannot throw out of finally and replace the result.
            runCatching { mmr.release() }
        }
    }

    /** A tagged single file — one file is one "part"; chapters, if any, are slices of it. */
    fun load(file: File, id: String, root: File): Book {
        val t = tags(file, wantArt = true)
        var title = t.title ?: t.album ?: file.nameWithoutExtension
        var author = t.artist ?: t.author
        var art = t.art?.let(::decode)
        // Inside a subfolder of the library root, the folder's cover image and _meta.xml fill in
        // and override what the file's own tags say.
        val folder = file.parentFile
        // Canonical paths are compared so a file lying directly in the root never takes the root's
        // cover or metadata.
        if (folder != null && folder.canonicalPath != root.canonicalPath) {
            if (art == null) art = coverImage(folder, listOf(file))
            val meta = archiveMetadata(folder)
            meta.first?.let { title = it }
            author = meta.second ?: author
        }
        // Only MP4-family containers are read for chapter marks; each chapter ends where the next starts.
        val marks = if (file.extension.lowercase() in setOf("m4b", "m4a", "mp4", "aac")) {
            Mp4Chapters.read(file)
        } else {
            emptyList()
        }
        val chapters = marks.mapIndexed { i, mark ->
            val end = marks.getOrNull(i + 1)?.start ?: t.duration
            Chapter(i, mark.title.ifEmpty { "Kapitel ${i + 1}" }, mark.start, end)
        }
        // A single mark yields no chapter list, since one chapter adds nothing over the whole
        // file.
        return Book(id, file, listOf(file), listOf(t.duration), listOf(null),
            title, author, t.duration, if (chapters.size > 1) chapters else emptyList(), art)
    }

    /** Sequential parts in one folder, each one a chapter.
     *
     * Parts play in the given order; a part whose tags can't be read counts with zero length.
     * An entry in [titles] takes precedence over a part's own title tag, matched up by position. */
    fun loadFolder(id: String, folder: File, files: List<File>, titles: List<String?>): Book {
        var total = 0.0
        val chapters = ArrayList<Chapter>()
        val durations = ArrayList<Double>()
        var album: String? = null
        var artist: String? = null
        var art: ByteArray? = null
        for ((i, f) in files.withIndex()) {
            // Embedded art is only requested from the first three parts and only until one has it,
            // so later parts skip loading the picture.
            val t = tags(f, wantArt = art == null && i < 3)
            durations += t.duration
            // Chapter times are cumulative offsets across the parts, so the third part starts at
            // the sum of the first two.
            chapters += Chapter(i, titles.getOrNull(i) ?: t.title ?: f.nameWithoutExtension, total, total + t.duration)
            total += t.duration
            if (album == null) album = t.album
            if (artist == null) artist = t.artist ?: t.author
            if (art == null) art = t.art
        }
        val meta = folder.let(::archiveMetadata)
        // A cover image file in the folder takes precedence over art embedded in the parts.
        val cover = coverImage(folder, files) ?: art?.let(::decode)
        return Book(id, folder, files, durations, titles,
            meta.first ?: album ?: folder.name, meta.second ?: artist, total,
            if (chapters.size > 1) chapters else emptyList(), cover)
    }

    /** The best-named image in the folder tree, preferring the larger file among equally named ones.
     * Hidden folders, spectrograms, `.thumbs/` and images named like one of the audio files are skipped. */
    private fun coverImage(folder: File, files: List<File>): Bitmap? {
        val named = files.map { it.nameWithoutExtension.lowercase() }.toSet()
        return folder.walkTopDown()
            .onEnter { !it.name.startsWith(".") }
            .filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif") }
            .filter { f ->
                val n = f.nameWithoutExtension.lowercase()
                !n.endsWith("_spectrogram") && n !in named && ".thumbs/" !in f.path
            }
            .minWithOrNull(compareBy({ coverTier(it.nameWithoutExtension.lowercase()) }, { -it.length() }))
            ?.let { runCatching { decode(it.readBytes()) }.getOrNull() }
    }

    // Lower is better; the first matching group wins, so e.g. "back_cover" ranks as a back scan.
    private fun coverTier(name: String) = when {
        "thumb" in name || "small" in name || "tile" in name -> 3
        "back" in name || "rück" in name || "rueck" in name -> 2
        "inlay" in name || "booklet" in name || "label" in name -> 2
        "spine" in name || "disc" in name || "disk" in name || "cd" in name -> 2
        "cover" in name || "folder" in name || "front" in name -> 0
        "albumart" in name || "itemimage" in name || "artwork" in name -> 0
        else -> 1
    }

    /** Decode and cap the longer side at [COVER_SIZE] pixels, subsampling first to save memory. */
    fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds pass returns no bitmap; a non-positive width means the bytes are not a
        // decodable image.
        if (bounds.outWidth <= 0) return null
        val options = BitmapFactory.Options().apply {
            var sample = 1
            // Picks the largest power of two that keeps the longer side at or above COVER_SIZE.
            // For 4000 px: 2000 → 2, 1000 → 4, then 500 is too small, so 4 gives 1000 px, scaled
            // below to 900.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= COVER_SIZE) sample *= 2
            inSampleSize = sample
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        val longest = maxOf(decoded.width, decoded.height)
        if (longest <= COVER_SIZE) return decoded
        val scale = COVER_SIZE.toFloat() / longest
        return Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt(),
            (decoded.height * scale).toInt(),
            true,
        )
    }

    /** Title and creator from an archive.org-style `*_meta.xml` in the folder; nulls when there is
     * none or it can't be read. */
    fun archiveMetadata(folder: File): Pair<String?, String?> {
        val metaFile = folder.listFiles()?.firstOrNull { it.name.lowercase().endsWith("_meta.xml") } ?: return null to null
        val xml = runCatching { metaFile.readText() }.getOrNull() ?: return null to null
        // Non-greedy, so only the first element of that name is taken; [\s\S] lets the value span
        // lines.
        fun value(tag: String) = Regex("<$tag>([\\s\\S]*?)</$tag>").find(xml)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")
            ?.replace("&apos;", "'")?.replace("&#39;", "'")?.replace("&amp;", "&")
            ?.trim()?.takeIf { it.isNotEmpty() }
        return value("title") to value("creator")
    }
}
