/*
 * Talks to the ARD Audiothek GraphQL endpoint to search series and episodes, load a series'
 * episode list and turn the results into DownloadOffer values. Every query goes through run, which
 * posts the query with its variables and returns the "data" object. The private series, episode
 * and image parsers then map the JSON nodes to the data classes. The parsers drop any node without
 * an id, a title or a downloadable audio. search and details produce the values that the two offer
 * overloads accept.
 */
package de.jaltazo.ohrwerk.discover

import de.jaltazo.ohrwerk.model.TimeFormat
import kotlinx.coroutines.delay
import java.io.IOException
import java.time.OffsetDateTime
import org.json.JSONObject

/** ARD Audiothek: GraphQL-Suche + Serien-Inhalt und jeweils fertige Downloads.
 *  Nur vom Sender freigegebene Folgen (allowDownload) – private Nutzung. */
object ArdClient {
    private const val ENDPOINT = "https://api.ardaudiothek.de/graphql"
    const val LICENSE = "Download vom Sender freigegeben, nur privat"

    data class SearchResult(val series: List<Series>, val episodes: List<Episode>)
    data class SeriesDetails(val series: Series, val summary: String?, val episodes: List<Episode>)
    data class Series(val id: String, val title: String, val station: String?, val cover: String?)
    data class Episode(
        val id: String,
        val title: String,
        val series: String?,
        val station: String?,
        val duration: Int,
        val published: Long?,
        val summary: String?,
        val cover: String?,
        val audio: String,
    )

    /** Suche nach Texten in Serien und Folgen; ein leerer Text sucht nach "Hörspiel".
     *  Mit onlyRadioPlays bleiben nur Hörspiele (Kategorie oder Serientitel). */
    suspend fun search(text: String, onlyRadioPlays: Boolean): SearchResult {
        /**
         * A blank or whitespace-only text is sent as "Hörspiel", so the search always has a
         * non-empty query variable.
         */
        val vars = JSONObject().put("q", text.trim().ifEmpty { "Hörspiel" })
        val q = """
            query(${'$'}q: String!) { search(query: ${'$'}q, limit: 50) {
              programSets { nodes { id title numberOfElements image { url1X1 } publicationService { title } editorialCategory { title } } }
              items { nodes { ${EPISODE_FIELDS} programSet { editorialCategory { title } } } }
            } }
        """
        val d = run(q, vars)
        val search = d.optJSONObject("search") ?: JSONObject()
        /**
         * Accepts everything when onlyRadioPlays is false. Otherwise a node passes if its category
         * title is exactly "Hörspiel" or its title contains "hörspiel" in any case, so a series
         * titled "Krimi-Hörspiele" passes without a category.
         */
        val onlyHsp: (String?, JSONObject?) -> Boolean = { title, cat ->
            !onlyRadioPlays || cat?.optString("title") == "Hörspiel" ||
                (title?.contains("hörspiel", true) ?: false)
        }
        /**
         * Series nodes are filtered by their own title and category, then dropped if series()
         * finds no id or title.
         */
        val series = nodes(search.opt("programSets"))
            .filter { onlyHsp(it.optString("title"), it.optJSONObject("editorialCategory")) }
            .mapNotNull { series(it) }
        /**
         * Episodes are judged by the title and category of their programSet, not their own title;
         * a missing programSet passes only when onlyRadioPlays is false.
         */
        val episodes = nodes(search.opt("items")).mapNotNull { n ->
            val ps = n.optJSONObject("programSet")
            if (onlyHsp(ps?.optString("title"), ps?.optJSONObject("editorialCategory")))
                episode(n) else null
        }
        return SearchResult(series, episodes)
    }

    /** Bis zu 200 downloadbare Folgen einer Serie. Kommt keine zurück, wird nach einer
     *  Sekunde genau einmal neu abgerufen. */
    suspend fun details(series: Series): SeriesDetails {
        // An empty first result triggers exactly one more fetch after one second; the second
        // result is returned even if it is also empty.
        val first = fetchDetails(series)
        if (first.episodes.isNotEmpty()) return first
        delay(1000)
        return fetchDetails(series)
    }

    private suspend fun fetchDetails(series: Series): SeriesDetails {
        val q = """
            query(${'$'}id: ID!) { programSet(id: ${'$'}id) {
              synopsis
              items(first: 200, orderBy: PUBLISH_DATE_DESC) { nodes { ${EPISODE_FIELDS} } }
            } }
        """
        // A missing programSet becomes an empty object, which yields a null summary and no
        // episodes rather than an exception.
        val ps = run(q, JSONObject().put("id", series.id)).optJSONObject("programSet") ?: JSONObject()
        return SeriesDetails(
            series, ps.optString("synopsis").ifEmpty { null },
            nodes(ps.opt("items")).mapNotNull { episode(it) },
        )
    }

    /** Download-Angebot für eine einzelne Episode. */
    fun offer(episode: Episode): DownloadOffer = DownloadOffer(
        key = "ard-${episode.id}",
        title = episode.title,
        author = episode.station ?: episode.series,
        description = episode.summary,
        license = LICENSE,
        duration = TimeFormat.long(episode.duration),
        files = listOf(DownloadOffer.File(episode.audio, DownloadOffer.safeName(episode.title) + ".mp3")) +
            coverFile(episode.cover),
        coverUrl = episode.cover,
    )

    /** Komplette Serie als ein Download: Folgen chronologisch (älteste zuerst), die
     *  Dateinamen bekommen einen Index-Präfix. */
    fun offer(details: SeriesDetails, episodes: List<Episode>): DownloadOffer {
        // The episodes arrive newest first, and reversing them first means ties and null dates
        // stay in ascending order under the stable sort. Null dates sort as Long.MIN_VALUE and so
        // come first. Example: published 300, 200, 100 reverses to 100, 200, 300.
        val ordered = episodes.reversed().sortedBy { it.published ?: Long.MIN_VALUE }
        // With 12 episodes the width is 2, so the prefixes run from "01" to "12" and file names
        // sort in episode order.
        val width = ordered.size.toString().length
        val files = ordered.mapIndexed { i, e ->
            val idx = (i + 1).toString().padStart(width, '0')
            // Titel = reiner Name ohne Index-Präfix
            DownloadOffer.File(e.audio, "$idx ${DownloadOffer.safeName(e.title, 60)}.mp3", 0L, e.title)
        }
        // The total is the plain sum of the episodes' duration values and is formatted once for
        // the whole set.
        val total = ordered.sumOf { it.duration }
        return DownloadOffer(
            key = "ardset-${details.series.id}-${ordered.size}",
            title = details.series.title,
            author = details.series.station,
            description = details.summary,
            license = LICENSE,
            duration = TimeFormat.long(total),
            files = files + coverFile(details.series.cover),
            coverUrl = details.series.cover,
        )
    }

    /**
     * Yields an empty list when there is no cover, so the file list can always be concatenated
     * with it.
     */
    private fun coverFile(url: String?): List<DownloadOffer.File> =
        listOfNotNull(url?.let { DownloadOffer.File(it, "cover.jpg") })

    // ---- Transport & Parsing ----

    private const val EPISODE_FIELDS = """
        id title duration publishDate synopsis image { url1X1 }
        programSet { title publicationService { title } }
        audios { downloadUrl allowDownload }
    """

    /**
     * Any IOException from the transport, or a response without "data", becomes the same
     * user-facing message; the original exception is not kept.
     */
    private suspend fun run(query: String, variables: JSONObject): JSONObject {
        val body = JSONObject().put("query", query).put("variables", variables).toString()
        val resp = try {
            Http.postJson(ENDPOINT, body)
        } catch (e: IOException) {
            throw IOException("Die ARD Audiothek antwortet gerade nicht.")
        }
        return JSONObject(resp).optJSONObject("data")
            ?: throw IOException("Die ARD Audiothek antwortet gerade nicht.")
    }

    /**
     * Returns an empty list when the connection is not an object or has no "nodes" array, and
     * skips array entries that are not objects.
     */
    private fun nodes(connection: Any?): List<JSONObject> {
        val arr = (connection as? JSONObject)?.optJSONArray("nodes") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun series(n: JSONObject): Series? {
        // Series without a non-empty id or title are discarded by returning null.
        val id = n.optString("id").takeIf { it.isNotEmpty() } ?: return null
        val title = n.optString("title").takeIf { it.isNotEmpty() } ?: return null
        return Series(id, title, n.optJSONObject("publicationService")?.optString("title"),
            image(n.optJSONObject("image")))
    }

    private fun episode(n: JSONObject): Episode? {
        val id = n.optString("id").takeIf { it.isNotEmpty() } ?: return null
        val title = n.optString("title").takeIf { it.isNotEmpty() } ?: return null
        // Nur vom Sender freigegebene Folgen (allowDownload).
        val audios = n.optJSONArray("audios")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } ?: emptyList()
        // Only the first audio with allowDownload true is used; an episode with no such audio, or
        // with an empty downloadUrl, is dropped.
        val audio = audios.firstOrNull { it.optBoolean("allowDownload") } ?: return null
        val url = audio.optString("downloadUrl").takeIf { it.isNotEmpty() } ?: return null
        val ps = n.optJSONObject("programSet")
        return Episode(
            id, title,
            series = ps?.optString("title"),
            station = ps?.optJSONObject("publicationService")?.optString("title"),
            duration = n.optInt("duration"),
            published = n.optString("publishDate").takeIf { it.isNotEmpty() }
                ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() },
            summary = n.optString("synopsis").ifEmpty { null },
            cover = image(n.optJSONObject("image")),
            audio = if (url.startsWith("http://")) "https://" + url.drop(7) else url,
        )
    }

    /**
     * The url1X1 value carries a "{width}" placeholder, which is filled with 1000; an empty URL
     * becomes null.
     */
    private fun image(img: JSONObject?): String? =
        img?.optString("url1X1")?.takeIf { it.isNotEmpty() }?.replace("{width}", "1000")
}
