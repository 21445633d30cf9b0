/*
 * Records one listening session and derives its end time and calendar day from the start time in
 * epoch milliseconds.
 */
package de.jaltazo.ohrwerk.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

data class ListeningSession(
    val id: String = UUID.randomUUID().toString(),
    val bookId: String,
    val bookTitle: String,
    val start: Long,
    val seconds: Double = 0.0,
    val bookSeconds: Double = 0.0,
) {
    val end: Long
        get() = start + (seconds * 1000).toLong()

    /**
     * Uses the device's current time zone.
     */
    val day: LocalDate
        get() = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate()
}
