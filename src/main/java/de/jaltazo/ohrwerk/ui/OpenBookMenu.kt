/*
 * Makes the same openBook call with player, navigate and book as OpenBook does, but as a separate
 * callable type.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.player.PlayerModel

internal class OpenBookMenu(
    private val book: Book,
    private val player: PlayerModel,
    private val navigate: (Screen) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openBook(player, navigate, book)
    }
}
