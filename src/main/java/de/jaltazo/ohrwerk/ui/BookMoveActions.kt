/*
 * Builds the screen-reader move actions for one open book: as a semantics block it sets custom
 * accessibility actions that pass the book's position to MoveUp or MoveDown, which write the new
 * order through commitOrder.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.Prefs

internal class BookMoveActions(
    private val index: Int,
    private val open: List<Book>,
    private val prefs: Prefs,
    private val finished: List<Book>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // listOfNotNull drops the null branches. With three books, index 0 gets only the down
        // action and index 2 only the up action. A single book has lastIndex 0, so it gets an
        // empty list.
        semantics.customActions = listOfNotNull(
            if (index > 0) {
                CustomAccessibilityAction(
                    label = "Nach oben verschieben",
                    action = MoveUp(open, index, prefs, finished),
                )
            } else {
                null
            },
            if (index < open.lastIndex) {
                CustomAccessibilityAction(
                    label = "Nach unten verschieben",
                    action = MoveDown(open, index, prefs, finished),
                )
            } else {
                null
            },
        )
    }
}
