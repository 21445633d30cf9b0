/*
 * Row click handler that opens its book by passing the player, the navigate callback and the book
 * to openBook.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.player.PlayerModel

internal class OpenBook(
    private val book: Book,
    private val player: PlayerModel,
    private val navigate: (Screen) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openBook(player, navigate, book)
    }
}
