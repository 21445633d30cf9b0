/*
 * Fetches the archive item's metadata, groups its mp3 files into whole plays by cutting a trailing
 * part suffix from each file stem, and turns one play into a DownloadOffer. all() builds the
 * sorted Play list that search() filters and offer() converts. Nothing is cached, so each all()
 * call downloads the metadata again.
 */
package de.jaltazo.ohrwerk.discover

import de.jaltazo.ohrwerk.library.Library
import de.jaltazo.ohrwerk.model.TimeFormat
import org.json.JSONArray
import org.json.JSONObject

// Hörspielprojekt.de — freie Produktionen im Internet Archive (Sammlung "hoespielprojekt-de-archiv").
// Oft ist EIN Hörspiel auf mehrere mp3 geteilt. Wir gruppieren also Dateien zu ganzen Stücken und
// erkennen "Teil/Folge N" als Teile.
object HoerspielprojektClient {
    const val IDENTIFIER = "hoespielprojekt-de-archiv"

    data class Play(val id: String, val title: String, val parts: List<ArchiveClient.File>, val seconds: Double) {
        val bytes: Long get() = parts.sumOf { it.size }
    }

    suspend fun all(): List<Play> {
        val obj = JSONObject(Http.get("https://archive.org/metadata/$IDENTIFIER"))
        val files = obj.optJSONArray("files") ?: JSONArray()
        // The suffix must end the stem and follow an underscore or space; for example
        // "Der_Fall_Teil_2" gives base "Der_Fall" and order 2.
        val partRe = Regex("""[_ ](Teil|Folge|Part|CD)[_ ]?(\d+)$""", RegexOption.IGNORE_CASE)
        val groups = mutableMapOf<String, MutableList<Triple<ArchiveClient.File, Double, Int>>>()
        for (i in 0 until files.length()) {
            val f = files.getJSONObject(i)
            val name = f.optString("name")
            if (!name.lowercase().endsWith(".mp3")) continue
            // The site suffix is removed first so that a part suffix in front of it ends the stem:
            // "X_Teil_1_hoerspielprojekt-de.mp3" becomes "X_Teil_1".
            val stem = name.substringBeforeLast('.').replace("_hoerspielprojekt-de", "", ignoreCase = true)
            val m = partRe.find(stem)
            val base: String
            val order: Int
            if (m != null) {
                base = stem.substring(0, m.range.first)
                // Digits too large for Int fall back to 0 and sort like an unsplit file.
                order = m.groupValues[2].toIntOrNull() ?: 0
            } else { base = stem; order = 0 }
            // Files with equal base merge into one play; equal orders keep metadata order because
            // sortedBy is stable.
            groups.getOrPut(base) { mutableListOf() }
                .add(Triple(ArchiveClient.File(name, f.optString("size").toLongOrNull() ?: 0L),
                    f.optString("length").toDoubleOrNull() ?: 0.0, order))
        }
        return groups.map { (base, parts) ->
            val p = parts.sortedBy { it.third }
            // The id keeps underscores and the title shows spaces; a missing length adds 0
            // seconds.
            Play(base, base.replace('_', ' '), p.map { it.first }, p.sumOf { it.second })
        }.sortedWith(compareBy(Library.natural) { it.title })
    }

    fun search(text: String, plays: List<Play>): List<Play> {
        val terms = text.split(' ').filter { it.isNotBlank() }
        // A blank query returns every play unchanged.
        if (terms.isEmpty()) return plays
        // Every term must appear in the title, ignoring case.
        return plays.filter { terms.all { t -> it.title.contains(t, true) } }
    }

    val coverUrl: String get() = ArchiveClient.coverUrl(IDENTIFIER)

    fun offer(play: Play): DownloadOffer {
        val severalParts = play.parts.size > 1
        // Labels count the sorted position, not the parsed number: parts numbered 2 and 5 become
        // "Teil 1" and "Teil 2". The cover goes last with size 0.
        val f = play.parts.mapIndexed { i, part ->
            DownloadOffer.File(ArchiveClient.downloadUrl(IDENTIFIER, part.name), part.name, part.size,
                title = if (severalParts) "Teil ${i + 1}" else null)
        } + DownloadOffer.File(coverUrl, "cover.jpg", 0L)
        return DownloadOffer(
            key = "hsp-" + DownloadOffer.safeName(play.id),
            title = play.title,
            author = "Hoerspielprojekt.de",
            description = "Freie Produktion von Hoerspielprojekt.de",
            duration = if (play.seconds > 0) TimeFormat.long(play.seconds) else null,
            files = f,
            coverUrl = coverUrl
        )
    }
}
