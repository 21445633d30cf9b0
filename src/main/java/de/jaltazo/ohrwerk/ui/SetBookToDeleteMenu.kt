/*
 * Makes the same setBookToDelete call with the state and the book as SetBookToDelete does, but as
 * its own callable type.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.runtime.MutableState
import de.jaltazo.ohrwerk.model.Book

internal class SetBookToDeleteMenu(
    private val book: Book,
    private val bookToDelete: MutableState<Book?>,
) : () -> Unit {
    override fun invoke() {
        setBookToDelete(bookToDelete, book)
    }
}
