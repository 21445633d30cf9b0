/*
 * Two library helpers: one reloads the book list after files are deleted, the other maps each book
 * id to lib.sizeOf for that book.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.library.Library

/** Liest den Bestand nach dem Löschen neu ein, damit Liste und belegter Speicher stimmen. */
suspend fun cleanUpLibrary(lib: Library) {
    lib.reload()
}

/** Größe jedes Hörbuchs auf dem Speicher, nach Buch-ID. */
fun computeSizes(lib: Library): Map<String, Long> = lib.books.associate { it.id to lib.sizeOf(it) }
