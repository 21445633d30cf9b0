package de.jaltazo.ohrwerk.library

import java.io.File

/** A scanned book with its location, audio files and their titles. */
internal class ScannedBook(
    val id: String,
    val location: File,
    val files: List<File>,
    val titles: List<String?>,
)
