/*
 * Ends a drag: a pending order, if one was recorded, is committed with prefs and finished, and
 * then the pending order is cleared.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.runtime.MutableState
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.Prefs

internal class DragOrderCommit(
    private val dragOrder: MutableState<List<String>?>,
    private val prefs: Prefs,
    private val finished: List<Book>,
) : () -> Unit {
    override fun invoke() {
        dragOrder.value?.let { commitOrder(prefs, finished, it) }
        // Cleared after the commit, so a later call with no new order commits nothing.
        dragOrder.value = null
    }
}
