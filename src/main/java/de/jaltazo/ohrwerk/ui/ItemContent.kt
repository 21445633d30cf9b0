/*
 * Renders one row of the reorderable book list: the invoke operator fetches the book at the index
 * and wraps it in a ReorderableItem bound to the shared reorder state, keyed by the book's id.
 * Inside, it builds a ReorderableBookItem from all held lists and states and calls it with the
 * item scope, the dragging flag, the current composer and zero.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.Prefs
import de.jaltazo.ohrwerk.model.ProgressStore
import de.jaltazo.ohrwerk.player.PlayerModel

// Item content of the reorderable book list: wraps each book in a drag-capable item keyed by its id.
internal class ItemContent(
        private val items: List<Book>,
        private val reorderState: ReorderableLazyListState,
        private val openBooks: List<Book>,
        private val progressStore: ProgressStore,
        private val player: PlayerModel,
        private val prefs: Prefs,
        private val finished: List<Book>,
        private val navigate: (Screen) -> Unit,
        private val dragOrder: MutableState<List<String>?>,
        private val infoBook: MutableState<Book?>,
        private val bookToDelete: MutableState<Book?>,
    ) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBounds for a bad index.
        val book = items[index]
        // The reorder library matches rows by this key, so it has to be the same key the list uses
        // for this row.
        scope.ReorderableItem(reorderState, book.id) { isDragging ->
            ReorderableBookItem(
                openBooks,
                book,
                progressStore,
                player,
                prefs,
                finished,
                navigate,
                dragOrder,
                infoBook,
                bookToDelete,
            )(this, isDragging, currentComposer, 0)
        }
    }
}
