package de.jaltazo.ohrwerk.library

import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.text.Normalizer

object Playlist {

    val extensions = setOf("m3u", "m3u8")

    data class Entry(val path: String, val title: String?, val nameOnly: Boolean = false)
    data class Item(val path: String, val file: File)

    private val bitrate = Regex("_(\\d+)kb$", RegexOption.IGNORE_CASE)

    /** The part of `name` before the bitrate match and the bitrate; `name` and null without a match. */
    fun splitBitrate(name: String): Pair<String, Int?> {
        val result = bitrate.find(name) ?: return name to null
        return name.substring(0, result.range.first) to result.groupValues[1].toIntOrNull()
    }

    /** Decode bytes as UTF-8 (strict), falling back to Windows-1252. */
    fun decodeText(bytes: ByteArray): String {
        try {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            return decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            // Continue
        }

        return String(bytes, Charset.forName("windows-1252"))
    }

    /** Entries in file order; blank lines and comments are skipped, an unreadable file gives none. */
    fun read(file: File): List<Entry> {
        val content = try { decodeText(file.readBytes()) } catch (e: Throwable) { return emptyList() }
        val entries = mutableListOf<Entry>()
        var title: String? = null

        for (raw in content.lines()) {
            val line = raw.trim().trim('\uFEFF', '"')

            if (line.isEmpty()) continue

            if (line.startsWith("#EXTINF:")) {
                val comma = line.indexOf(',')
                if (comma >= 0) {
                    val t = line.substring(comma + 1).trim()
                    title = t.ifEmpty { null }
                }
                continue
            }

            if (line.startsWith("#")) continue

            val nameOnly = !line.lowercase().startsWith("file://") && line.contains("://")

            val path = when {
                line.lowercase().startsWith("file://") -> {
                    runCatching { URI(line).path }.getOrNull() ?: line.drop("file://".length)
                }
                line.contains("://") -> {
                    val withoutQuery = line.substringBefore('?').trimEnd('/')
                    val name = withoutQuery.substringAfterLast('/')
                    if (name.isEmpty()) {
                        title = null
                        continue
                    }
                    name
                }
                else -> line
            }

            val percent = path.contains('%')

            val decoded = if (percent)
                runCatching { URLDecoder.decode(path.replace("+", "%2B"), "UTF-8") }.getOrNull() ?: path
            else
                path

            entries += Entry(decoded.replace('\\', '/'), title, nameOnly)
            title = null
        }

        return entries
    }

    /** `files` in playlist order; files no playlist names are appended in `files` order.
     *  The second value is the playlist title, or null to keep the file name.
     *
     *  An entry matches by resolved path first, then by file name, then by base name;
     *  a name shared by several files matches none. */
    fun order(files: List<Item>, playlists: List<Item>): List<Pair<File, String?>> {
        val byPath = mutableMapOf<String, Int>()
        val byLast = mutableMapOf<String, MutableList<Int>>()
        val byBase = mutableMapOf<String, MutableList<Int>>()

        files.forEachIndexed { i, item ->
            byPath.putIfAbsent(key(item.path), i)
            byLast.getOrPut(key(lastComponent(item.path))) { mutableListOf() }.add(i)
            byBase.getOrPut(key(baseName(item.path))) { mutableListOf() }.add(i)
        }

        val ordered = mutableListOf<Pair<File, String?>>()
        val taken = mutableSetOf<Int>()

        for (playlist in playlists) {
            val directory = playlist.path.split('/').dropLast(1)

            for (entry in read(playlist.file)) {
                val matchByName = entry.nameOnly || entry.path.startsWith("/") || Regex("^[A-Za-z]:").containsMatchIn(entry.path)
                var index: Int? = if (matchByName) null else resolve(entry.path, directory)?.let { byPath[key(it)] }

                if (index == null) {
                    // null when several files share the name
                    index = byLast[key(lastComponent(entry.path))]?.singleOrNull()
                }

                if (index == null) {
                    index = byBase[key(baseName(entry.path))]?.singleOrNull()
                }

                if (index != null && taken.add(index)) {
                    ordered += files[index].file to entry.title
                }
            }
        }

        files.indices.filterNot(taken::contains).forEach { ordered += files[it].file to null }
        return ordered
    }

    /** Join `path` onto `dir`, applying `.` and `..`; null when `..` escapes `dir`. */
    private fun resolve(path: String, dir: List<String>): String? {
        val out = dir.toMutableList()
        for (part in path.split('/')) {
            when (part) {
                "", "." -> Unit
                ".." -> out.removeLastOrNull() ?: return null
                else -> out += part
            }
        }
        return out.joinToString("/")
    }

    /** File name without extension and trailing bitrate. */
    private fun baseName(path: String): String {
        val name = lastComponent(path)
        val stem = if ('.' in name) name.substringBeforeLast('.') else name

        return splitBitrate(stem).first
    }

    private fun lastComponent(path: String): String =
        path.split('/').lastOrNull { it.isNotEmpty() } ?: path

    /** Lowercased + NFC-normalized. */
    private fun key(name: String): String = Normalizer.normalize(name, Normalizer.Form.NFC).lowercase()
}
