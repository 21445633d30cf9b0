package de.jaltazo.ohrwerk.model

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ListeningLog(context: Context) {
    val sessions = mutableStateListOf<ListeningSession>()
    private val file = File(context.filesDir, "hoersitzungen.json")

    /** Lädt gespeicherte Sitzungen; eine fehlende oder defekte Datei wird ignoriert. */
    init {
        // Any parse failure ends loading. A missing "bookID" or "start" stops the loop, but
        // entries read before it stay in the list.
        runCatching {
            val array = JSONArray(file.readText())
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                sessions += ListeningSession(
                    json.optString("id", UUID.randomUUID().toString()),
                    json.getString("bookID"),
                    json.optString("bookTitle"),
                    json.getLong("start"),
                    json.optDouble("seconds", 0.0),
                    json.optDouble("bookSeconds", 0.0),
                )
            }
        }
    }

    /**
     * Index into sessions of the running session, or null when none is running. removeAll clears
     * it so it never points into an emptied list.
     */
    private var currentIndex: Int? = null
    private var lastSaved = 0L

    /** Beendet die laufende Sitzung und beginnt eine neue Hörsitzung. */
    fun begin(bookId: String, title: String) {
        // The previous session is closed first, so a short one is dropped and saved before the new
        // index is taken.
        end()
        sessions += ListeningSession(bookId = bookId, bookTitle = title, start = System.currentTimeMillis())
        currentIndex = sessions.lastIndex
    }

    /** Rechnet Echtzeit- und Buchzeit der laufenden Sitzung zu. */
    fun add(seconds: Double, bookSeconds: Double) {
        val index = currentIndex ?: return
        // Guards against an index that no longer fits the list.
        if (index !in sessions.indices) return
        val session = sessions[index]
        sessions[index] = session.copy(seconds = session.seconds + seconds, bookSeconds = session.bookSeconds + bookSeconds)
        // Saves at most once per 30 s from here. With one call per second, roughly every 31st call
        // writes.
        if (System.currentTimeMillis() - lastSaved > 30_000) save()
    }

    /** Beendet die laufende Sitzung und behält sehr kurze Wiedergaben nicht. */
    fun end() {
        val index = currentIndex ?: return
        // Cleared before save, so save no longer skips the ended session if it is kept.
        currentIndex = null
        if (index in sessions.indices && sessions[index].seconds < MINIMUM_SECONDS) sessions.removeAt(index)
        save()
    }

    /** Löscht das gesamte Protokoll. */
    fun removeAll() {
        currentIndex = null
        sessions.clear()
        save()
    }

    /** Speichert das Protokoll über eine temporäre Datei auf dem Gerät. */
    fun save() {
        lastSaved = System.currentTimeMillis()
        val array = JSONArray()
        // A running session under MINIMUM_SECONDS is left out of the file. After a crash it is
        // lost, just as end() would drop it.
        sessions.forEachIndexed { index, session ->
            if (index == currentIndex && session.seconds < MINIMUM_SECONDS) return@forEachIndexed
            val json = JSONObject()
            json.put("id", session.id)
            json.put("bookID", session.bookId)
            json.put("bookTitle", session.bookTitle)
            json.put("start", session.start)
            json.put("seconds", session.seconds)
            json.put("bookSeconds", session.bookSeconds)
            array.put(json)
        }
        runCatching {
            // Writing a sibling file and renaming it keeps a half-written file from replacing the
            // log. I/O errors are swallowed.
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.writeText(array.toString())
            temporary.renameTo(file)
        }
    }

    /** Berechnet die Summe der echten Hörzeit. */
    fun total(since: Long? = null): Double =
        sessions.filter { since == null || it.start >= since }.sumOf { it.seconds }

    /** Berechnet die echte Hörzeit nur für ein Hörbuch. */
    fun total(bookId: String): Double = sessions.filter { it.bookId == bookId }.sumOf { it.seconds }

    /** Liefert den Zeitpunkt des frühesten protokollierten Hörens eines Hörbuchs. */
    fun firstListened(bookId: String): Long? = sessions.firstOrNull { it.bookId == bookId }?.start

    /** Summiert die Hörzeit je Kalendertag inklusive Tagen ohne Hören. */
    fun perDay(days: Int): List<Pair<LocalDate, Double>> {
        // Days follow the device time zone at call time.
        val byDay = sessions.groupBy { it.day }.mapValues { it.value.sumOf { s -> s.seconds } }
        val today = LocalDate.now()
        // Oldest day first, today last. For days = 3: today−2, today−1, today. With days ≤ 0 the
        // list is empty.
        return (days - 1 downTo 0).map { offset ->
            val day = today.minusDays(offset.toLong())
            day to (byDay[day] ?: 0.0)
        }
    }

    /** Zählt zusammenhängende Tage mit Hörsitzungen bis heute oder gestern. */
    fun streak(): Int {
        val days = sessions.map { it.day }.toSet()
        var day = LocalDate.now()
        var count = 0
        // If nothing was logged today, counting starts at yesterday, so an unbroken run does not
        // show 0 before today's first session.
        if (day !in days) day = day.minusDays(1)
        while (day in days) {
            count++
            day = day.minusDays(1)
        }
        return count
    }

    /**
     * Null when empty. On equal seconds the earlier entry wins.
     */
    fun getLongestSession(): ListeningSession? = sessions.maxByOrNull { it.seconds }

    /** Schätzt die gesparte ECHTZEIT in Sekunden (nicht die verbrauchte). */
    fun getSavedBySpeed(): Double =
        sessions.sumOf { it.bookSeconds - it.seconds }.coerceAtLeast(0.0)

    /**
     * MINIMUM_SECONDS governs both dropping in end() and skipping in save().
     */
    private companion object {
        const val MINIMUM_SECONDS = 10.0
    }
}
