/*
 * Stores one book's playback position, rate, last-played time and finished state, and converts it
 * to and from a JSONObject, using defaults for missing keys.
 */
package de.jaltazo.ohrwerk.model

import org.json.JSONObject

/** Pro-Buch-Fortschritt. */
data class BookProgress(
    val position: Double = 0.0,
    val rate: Float = 1.0f,
    val lastPlayed: Long? = null,
    val finished: Boolean = false,
    val finishedAt: Long? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("position", position)
        put("rate", rate.toDouble())
        // Null timestamps are left out of the JSON, so fromJson checks has() and reads them back
        // as null.
        lastPlayed?.let { put("lastPlayed", it) }
        put("finished", finished)
        finishedAt?.let { put("finishedAt", it) }
    }

    companion object {
        fun fromJson(o: JSONObject) = BookProgress(
            position = o.optDouble("position", 0.0),
            rate = o.optDouble("rate", 1.0).toFloat(),
            lastPlayed = if (o.has("lastPlayed")) o.optLong("lastPlayed") else null,
            finished = o.optBoolean("finished", false),
            finishedAt = if (o.has("finishedAt")) o.optLong("finishedAt") else null,
        )
    }
}
