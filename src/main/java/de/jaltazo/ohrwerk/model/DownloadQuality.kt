/*
 * The two download quality choices, each with a display title.
 */
package de.jaltazo.ohrwerk.model

/** Qualität beim Herunterladen. */
enum class DownloadQuality(val title: String) {
    COMPACT("Platzsparend"),
    BEST("Beste Qualität"),
}
