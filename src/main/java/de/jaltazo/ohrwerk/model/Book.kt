/*
 * Holds an opened book: its files and their durations, metadata, chapters and cover, plus the
 * start time of each file.
 */
package de.jaltazo.ohrwerk.model

import android.graphics.Bitmap
import java.io.File

/** Ein geöffnetes Buch. */
data class Book(
    val id: String,
    val location: File,
    val files: List<File>,
    val fileDurations: List<Double>,
    val playlistTitles: List<String?>,
    val title: String,
    val author: String?,
    val duration: Double,
    val chapters: List<Chapter>,
    val cover: Bitmap?,
) {
    val isFolder: Boolean get() = id.endsWith("/")

    /** Kumulative Startzeiten aller Dateien. */
    val fileStarts: List<Double> by lazy {
        // Each file starts where the ones before it end, e.g. durations 10, 20, 5 give starts 0,
        // 10, 30.
        var acc = 0.0
        fileDurations.map { d -> acc.also { acc += d } }
    }
}
