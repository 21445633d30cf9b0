package de.jaltazo.ohrwerk.model

import java.util.Locale

/**
 * Formatierung von Laufzeiten und Raten für die Oberfläche. Alle Zeiten kommen in Sekunden als
 * [Double] herein; die Anzeige rundet erst beim Darstellen.
 *
 * Reine Funktionen; `java.util.Locale.GERMANY` sorgt für stabile Dezimalkommas.
 */
object TimeFormat {

    /**
     * Kompakte Anzeige für Player und Zeitleiste: `M:SS` oder `H:MM:SS` bei ≥ 1 h.
     * Kein führendes Nullpadding des Stundenteils, Minuten/Sekunden immer zweistellig.
     */
    fun clock(seconds: Double): String {
        // Negativ/NaN/unendlich niemals darstellen.
        val total = if (seconds.isFinite()) {
            // toLong truncates toward zero, so 59.9 s shows as "0:59"; negative input clamps to 0.
            seconds.toLong().coerceAtLeast(0)
        } else {
            0L
        }
        val hours = total / 3600
        val minutes = (total % 3600) / 60
        val secs = total % 60
        // 3725 s gives 1 h, 2 min, 5 s, shown as "1:02:05"; 125 s gives "2:05".
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, secs)
        } else {
            "%d:%02d".format(minutes, secs)
        }
    }

    /**
     * Deutsch-ausgeschriebene Laufzeit für Übersichten:
     * `X Std., Y Min.`, `X Std.`, `Y Min.` bzw. bei weniger als einer Minute `< 1 Min.`.
     */
    fun long(seconds: Double): String {
        val safe = if (seconds.isFinite()) {
            seconds.coerceAtLeast(0.0)
        } else {
            0.0
        }
        // Anything below a minute, including NaN or negative input clamped to 0, reads "< 1 Min.".
        if (safe < 60.0) return "< 1 Min."
        // Minutes are truncated: 5430 s gives 90 min, shown as "1 Std., 30 Min."; 7200 s gives "2
        // Std.".
        val totalMinutes = (safe / 60).toLong()
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            hours == 0L -> "$minutes Min."
            minutes == 0L -> "$hours Std."
            else -> "$hours Std., $minutes Min."
        }
    }

    fun long(seconds: Int): String = long(seconds.toDouble())

    /**
     * Wiedergabegeschwindigkeit: volle Zehntel bleiben einstellig (`1,1×`, `1×`),
     * alle anderen Schritte bekommen zwei Stellen (`0,95×`).
     */
    fun rate(rate: Float): String {
        // 1.1 scales to 110, so it takes one decimal ("1,1"); 0.95 takes two ("0,95"); 1.0 becomes
        // "1" once ",0" is stripped.
        val pattern = if (Math.round(100 * rate) % 10 == 0) "%.1f" else "%.2f"
        return String.format(Locale.GERMANY, pattern, rate).removeSuffix(",0") + "×"
    }

    /**
     * Menschenlesbare Dateigröße im Dezimalsystem (1 KB = 1 000 Byte):
     * `850 Byte`, `84 MB`, `2,4 GB`.
     */
    fun bytes(bytes: Long): String {
        val units = listOf("Byte", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var index = 0
        // Division stops at TB, so larger sizes stay in TB with a large number.
        while (value >= 1000 && index < units.lastIndex) {
            value /= 1000
            index++
        }
        if (index == 0) return "$bytes ${units[0]}"
        // A zero tenth is dropped: 84 000 000 gives "84,0 MB", shown as "84 MB"; 2 400 000 000
        // gives "2,4 GB".
        return String.format(Locale.GERMANY, "%.1f %s", value, units[index]).replace(",0 ", " ")
    }
}
