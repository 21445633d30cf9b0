/*
 * Renders one row of the plain book list from an index: it takes that book, reads its progress and
 * compares its id with the player's current book. Its click handlers only open the book or fill
 * the shared infoBook and bookToDelete states.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.ProgressStore
import de.jaltazo.ohrwerk.player.PlayerModel

// Item content of the plain book list: one BookRow per book with remembered click handlers.
internal class ItemBookContent(
        private val items: List<Book>,
        private val progressStore: ProgressStore,
        private val player: PlayerModel,
        private val navigate: (Screen) -> Unit,
        private val infoBook: MutableState<Book?>,
        private val bookToDelete: MutableState<Book?>,
    ) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val book = items[index]
        val progress = progressStore.progress(book.id)
        // False when the player has no book, since a null id never equals the book's id.
        val isCurrent = player.book?.id == book.id
        // Remembered per book and inputs, so a recomposition keeps the same handler instance.
        val onClick: () -> Unit = remember(player, navigate, book) { OpenBook(book, player, navigate) }
        val onInfoClick: () -> Unit = remember(book) { SetInfoBook(book, infoBook) }
        val onDeleteClick: () -> Unit = remember(book) { SetBookToDelete(book, bookToDelete) }
        BookRow(
            book,
            progress,
            isCurrent,
            false,
            Modifier,
            onClick,
            onInfoClick,
            onDeleteClick,
        )
    }
}
