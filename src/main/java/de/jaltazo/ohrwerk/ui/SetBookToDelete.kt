/*
 * Row delete callback that passes the bookToDelete state and its book to setBookToDelete.
 * ReorderableBookItem remembers one per book.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.runtime.MutableState
import de.jaltazo.ohrwerk.model.Book

internal class SetBookToDelete(
    private val book: Book,
    private val bookToDelete: MutableState<Book?>,
) : () -> Unit {
    override fun invoke() {
        setBookToDelete(bookToDelete, book)
    }
}
