/*
 * Index-to-key adapter for Book lists; LibraryScreen passes each book's id as the key.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.model.Book

/**
 * Maps an index to its item's key; out-of-range indexes throw.
 */
internal class PlainItemKeyLookup(private val key: (Book) -> Any, private val items: List<Book>) : (Int) -> Any {
    override operator fun invoke(it: Int): Any = key(items[it])
}
