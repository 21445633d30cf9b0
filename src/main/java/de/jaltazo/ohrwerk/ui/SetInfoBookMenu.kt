/*
 * Makes the same setInfoBook call with the state and the book as SetInfoBook does, but as its own
 * callable type.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.runtime.MutableState
import de.jaltazo.ohrwerk.model.Book

internal class SetInfoBookMenu(
    private val book: Book,
    private val infoBook: MutableState<Book?>,
) : () -> Unit {
    override fun invoke() {
        setInfoBook(infoBook, book)
    }
}
