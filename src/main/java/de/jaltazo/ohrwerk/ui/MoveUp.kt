/*
 * Accessibility action that swaps an open book with the one before it and commits the new id
 * order. It returns true to report the action as handled.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.Prefs

internal class MoveUp(
    private val open: List<Book>,
    private val index: Int,
    private val prefs: Prefs,
    private val finished: List<Book>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val ids = open.map { it.id }.toMutableList()
        // Removes the id and puts it back one slot earlier, so [a, b, c] at index 2 becomes [a, c,
        // b]. index must be at least 1, and BookMoveActions checks this.
        ids.add(index - 1, ids.removeAt(index))
        commitOrder(prefs, finished, ids)
        return true
    }
}
