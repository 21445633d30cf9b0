/*
 * Searches archive.org for audio items in one collection and, for a chosen item, builds a
 * DownloadOffer listing the files to fetch. search and offer each make one Http.get call and parse
 * the JSON reply, with text flattening fields that may be a string or an array. offer picks audio
 * through chooseAudio, adds the item's own _meta.xml and a cover image, and turns every name into
 * an archive.org URL with downloadUrl.
 */
package de.jaltazo.ohrwerk.discover

import android.net.Uri
import de.jaltazo.ohrwerk.library.Library
import de.jaltazo.ohrwerk.model.DownloadQuality
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** Archive.org: Suche, Metadaten, Dateiauswahl und Cover-URL. */
object ArchiveClient {
    /**
     * The collection value is placed into the collection: clause of the search query.
     */
    enum class Source(val collection: String) {
        LIBRIVOX("librivoxaudio"),
        OLD_TIME_RADIO("oldtimeradio")
    }

    data class Result(
        val id: String,
        val title: String,
        val creator: String?,
        val runtime: String?
    ) {
        /**
         * This is computed on each read and declared in the body, so it is not part of equals,
         * hashCode or copy.
         */
        val coverUrl: String get() = ArchiveClient.coverUrl(id)
    }

    data class File(
        val name: String,
        val size: Long
    )

    suspend fun search(
        phrase: String,
        source: Source,
        germanOnly: Boolean
    ): List<Result> {
        var query = "collection:${source.collection} AND mediatype:audio"
        if (germanOnly) query += " AND language:(German OR ger OR deu OR Deutsch)"
        /**
         * Query syntax characters become spaces, so the phrase is searched as plain words; for
         * example, "Kafka: Prozess?" becomes "Kafka  Prozess ". A blank or punctuation-only phrase
         * adds no clause.
         */
        val words = phrase.trim().replace(Regex("""[+\-&|!(){}\[\]^"~*?:\\/]"""), " ")
        if (words.isNotBlank()) query += " AND ($words)"
        /**
         * Asks for at most 60 rows, most downloaded first, with only the four fields that Result
         * reads.
         */
        val url = Uri.parse("https://archive.org/advancedsearch.php")
            .buildUpon()
            .appendQueryParameter("q", query)
            .appendQueryParameter("rows", "60")
            .appendQueryParameter("output", "json")
            .appendQueryParameter("sort[]", "downloads desc")
            .apply { listOf("identifier", "title", "creator", "runtime").forEach { appendQueryParameter("fl[]", it) } }
            .build()
            .toString()
        val response = Http.get(url)
        /**
         * A reply without response or docs gives an empty list. A reply that is not JSON makes the
         * JSONObject constructor throw.
         */
        val docs = JSONObject(response).optJSONObject("response")?.optJSONArray("docs") ?: JSONArray()
        return buildList {
            for (i in 0 until docs.length()) {
                val doc = docs.getJSONObject(i)
                val id = doc.optString("identifier")
                // Entries without an identifier are skipped, and a missing title falls back to the
                // identifier.
                if (id.isEmpty()) continue
                add(
                    Result(
                        id = id,
                        title = text(doc.opt("title")) ?: id,
                        creator = text(doc.opt("creator")),
                        runtime = text(doc.opt("runtime"))
                    )
                )
            }
        }
    }

    suspend fun offer(
        id: String,
        quality: DownloadQuality
    ): DownloadOffer {
        val document = JSONObject(Http.get("https://archive.org/metadata/${Uri.encode(id)}"))
        val metadata = document.optJSONObject("metadata") ?: JSONObject()
        val files = document.optJSONArray("files") ?: JSONArray()
        val allFiles = (0 until files.length()).map { files.getJSONObject(it) }
        val candidates = allFiles.map {
            // Each file becomes a Triple of name, format and size. A size that is missing or not
            // numeric counts as 0.
            Triple(it.optString("name"), it.optString("format"), it.optString("size").toLongOrNull() ?: 0L)
        }
        val audio = chooseAudio(candidates, quality)
        if (audio.isEmpty()) throw IOException("Zu diesem Eintrag gibt es keine abspielbaren Audiodateien.")

        // Uses the largest JPEG-format file, otherwise the __ia_thumb.jpg thumbnail.
        val cover = candidates.filter { it.second == "JPEG" }.maxByOrNull { it.third }
            ?: candidates.find { it.first == "__ia_thumb.jpg" }

        val meta = candidates.find { it.first == "${id}_meta.xml" }

        val all = audio + listOfNotNull(meta?.let { File(it.first, it.third) })
        // The extension is lowercased. "Cover.PNG" gives "png", and a name with no dot, or one
        // ending in a dot, gives "jpg".
        val coverExtension = cover?.first?.substringAfterLast('.', "jpg")?.lowercase()?.ifEmpty { "jpg" }
        return DownloadOffer(
            key = id,
            title = text(metadata.opt("title")) ?: id,
            author = text(metadata.opt("creator")),
            description = text(metadata.opt("description"))?.let(::plainText),
            license = licenseText(text(metadata.opt("licenseurl"))),
            duration = text(metadata.opt("runtime")),
            files = all.map {
                // The target keeps only the last path segment, so files in subfolders are saved
                // flat.
                DownloadOffer.File(
                    url = downloadUrl(id, it.name),
                    target = it.name.substringAfterLast('/'),
                    size = it.size
                )
            } + listOfNotNull(
                cover?.let {
                    DownloadOffer.File(
                        url = downloadUrl(id, it.first),
                        target = "cover.$coverExtension",
                        size = it.third
                    )
                }
            ),
            coverUrl = coverUrl(id),
            hasOwnMetadata = meta != null
        )
    }

    /**
     * Exactly one .m4b file is returned alone, and two or more fall through to the MP3 rules. With
     * BEST, "a.mp3" (VBR MP3) wins over "a_64kb.mp3" (64Kbps MP3), and any format containing
     * "Sample" is dropped. Each tier falls back to the other, then to all MP3s, sorted by
     * Library.natural. If no MP3 exists, ogg and m4a files are returned unsorted, and this list
     * may be empty.
     */
    private fun chooseAudio(
        files: List<Triple<String, String, Long>>,
        quality: DownloadQuality
    ): List<File> {
        val named = files.filter { it.first.lowercase().endsWith(".m4b") }
        if (named.size == 1) return listOf(File(named[0].first, named[0].third))
        val audioFiles = files.filter { it.first.lowercase().endsWith(".mp3") }
        val compactFiles = audioFiles.filter { it.second == "64Kbps MP3" }
        val bestFiles = audioFiles.filter { it.second != "64Kbps MP3" && !it.second.contains("Sample") }
        val selected = when (quality) {
            DownloadQuality.COMPACT -> compactFiles.ifEmpty { bestFiles.ifEmpty { audioFiles } }
            DownloadQuality.BEST -> bestFiles.ifEmpty { compactFiles.ifEmpty { audioFiles } }
        }
        if (selected.isNotEmpty()) {
            return selected.sortedWith(compareBy(Library.natural) { it.first }).map { File(it.first, it.third) }
        }
        val extensions = setOf("ogg", "m4a")
        return files
            .filter { it.first.substringAfterLast('.').lowercase() in extensions }
            .map { File(it.first, it.third) }
    }

    private fun licenseText(url: String?): String {
        val lowered = url?.lowercase() ?: return "Keine Lizenzangabe"
        // Checking "zero" here catches CC0 URLs before the Creative Commons branch.
        if ("publicdomain" in lowered || "/mark/" in lowered || "zero" in lowered) return "Gemeinfrei (Public Domain)"
        if ("creativecommons" in lowered) {
            val parts = lowered.split('/').filter { it.isNotEmpty() }
            val i = parts.indexOf("licenses")
            if (i >= 0 && i + 1 < parts.size) return "Creative Commons ${parts[i + 1].uppercase()}"
            return "Creative Commons"
        }
        return lowered
    }

    /**
     * Arrays are joined with ", ". Any other type, such as a number, gives null, and so does a
     * blank result.
     */
    fun text(value: Any?): String? {
        val joined = when (value) {
            is String -> value
            is JSONArray -> (0 until value.length()).joinToString(", ") { value.optString(it) }
            else -> null
        }
        return joined?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Wandelt eine HTML-Beschreibung in Klartext um. */
    private fun plainText(html: String): String {
        // Line breaks and paragraph ends become newlines before all tags are removed.
        val text = html
            .replace(Regex("<br\\s*/?>|</p>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]*>"), "")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&nbsp;", " ")
        return text
            .replace("&#39;", "'")
            .replace(Regex("\\n\\s*\\n"), "\n\n")
            .trim()
    }

    /**
     * Each path segment is encoded on its own, so "CD 1/track 01.mp3" becomes
     * "CD%201/track%2001.mp3" and its slash stays a separator.
     */
    fun downloadUrl(id: String, name: String): String =
        "https://archive.org/download/${Uri.encode(id)}/" +
            name.split('/').joinToString("/") { Uri.encode(it) }

    fun coverUrl(id: String): String = "https://archive.org/services/img/$id"
}
