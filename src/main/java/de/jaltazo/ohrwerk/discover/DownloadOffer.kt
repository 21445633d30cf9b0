/*
 * Describes a downloadable item as descriptive text plus a list of files, each with a source url
 * and a target name, and derives totals and extra files from it. Audio is recognized by the
 * lowercased text after the target's last dot being in Library.audioExtensions. generatedFiles
 * maps file names to text: a small metadata XML unless hasOwnMetadata is set, plus an M3U8
 * playlist when warranted.
 */
package de.jaltazo.ohrwerk.discover

import de.jaltazo.ohrwerk.library.Library

data class DownloadOffer(
    val key: String,
    val title: String,
    val author: String? = null,
    val description: String? = null,
    val license: String? = null,
    val duration: String? = null,
    val files: List<File>,
    val coverUrl: String? = null,
    val hasOwnMetadata: Boolean = false,
) {
    data class File(
        val url: String,
        val target: String,
        val size: Long = 0L,
        val title: String? = null,
    )

    /**
     * Files left at the default size of 0 add nothing to this total.
     */
    val bytes: Long get() = files.sumOf { it.size }
    /**
     * A target without a dot is tested by its whole lowercased name, since substringAfterLast then
     * returns the full string.
     */
    val audioCount: Int get() = files.count { it.target.substringAfterLast('.').lowercase() in Library.audioExtensions }

    val generatedFiles: Map<String, String>
        get() {
            // The linked map keeps insertion order, so the metadata entry always comes before the
            // playlist.
            val generated = linkedMapOf<String, String>()
            if (!hasOwnMetadata) {
                generated["${key}_meta.xml"] = buildString {
                    append("<metadata>\n")
                    append("  <title>${escape(title)}</title>\n")
                    // A null author leaves out the creator element entirely.
                    author?.let { append("  <creator>${escape(it)}</creator>\n") }
                    append("</metadata>\n")
                }
            }
            val audio = files.filter { it.target.substringAfterLast('.').lowercase() in Library.audioExtensions }
            // A playlist is only worth writing when several tracks exist and at least one has its own title.
            if (audio.size > 1 && audio.any { it.title != null }) {
                // Each entry uses -1 as an unknown duration; an untitled "ch02.mp3" is listed as
                // "ch02".
                generated["playlist.m3u8"] = "#EXTM3U\n" + audio.joinToString("\n") { file ->
                    "#EXTINF:-1,${file.title ?: file.target.substringBeforeLast('.')}\n${file.target}"
                } + "\n"
            }
            return generated
        }

    companion object {
        /**
         * Ampersands are replaced first; doing them later would turn the "&lt;" and "&gt;" just
         * produced into "&amp;lt;" and "&amp;gt;".
         */
        fun escape(text: String): String =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        /**
         * Trimming runs before take, so a cut at the limit can still end in a space.
         */
        fun safeName(text: String, limit: Int = 80): String =
            text.replace(Regex("[/:\\\\?%*|\"<>]"), "-").trim().take(limit)
    }
}
