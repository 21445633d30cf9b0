/*
 * Drives the library screen of MainActivity under Robolectric and checks what it writes back to
 * the app's prefs, progress store, library and player. Each test seeds books through load, which
 * places files under the library root and rescans from the overflow menu. It then acts on rows by
 * dragging, custom accessibility actions or menu entries. Order on screen is checked by comparing
 * the top edges of nodes in root coordinates.
 */
package de.jaltazo.ohrwerk.library

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.StartupRule
import de.jaltazo.ohrwerk.model.LibrarySort
import de.jaltazo.ohrwerk.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs StartupRule's setup before the activity rule launches MainActivity, and its
     * teardown after that rule has finished.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StartupRule()).around(compose)

    private val app get() = compose.activity.application as OhrwerkApp

    /** Legt Dateien in die Bibliothek und liest sie über das Menü neu ein. */
    private fun load(books: Int, vararg paths: String) {
        for (p in paths) File(app.library.root, p).audio()
        compose.onNodeWithContentDescription("Mehr").performClick()
        compose.onNodeWithText("Neu einlesen").performClick()
        // The count includes finished books, which stay in library.books though the list hides
        // them; requiring isLoading to be false as well means the scan has ended before the test
        // goes on.
        compose.waitUntil(5000) { app.library.books.size == books && !app.library.isLoading }
    }

    @Test
    fun dragAndMoveDownStoreTheOrderWithHiddenFinishedBooksLast() {
        app.prefs.librarySort = LibrarySort.CUSTOM
        load(4, "Alpha.mp3", "Beta.mp3", "Gamma.mp3", "Delta.mp3")
        // Erst beenden, wenn die Zeilen schon stehen: auch dann bleibt Delta in der Reihenfolge.
        app.progress.update("Delta.mp3") { it.copy(finished = true) }
        compose.onNodeWithText("Delta").assertDoesNotExist()
        // Matches the row, which has the title among its descendants and carries the custom
        // accessibility actions, rather than the bare text node.
        fun row(title: String) = compose.onNode(hasAnyDescendant(hasText(title)) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))

        // Lange drücken, dann zwei Zeilen nach unten ziehen.
        row("Alpha").performTouchInput {
            down(center)
            advanceEventTime(1000)
            // After a 1000 ms hold, 20 steps of a tenth of the row height add up to two rows,
            // moving Alpha from first to third.
            repeat(20) { moveBy(Offset(0f, height / 10f)); advanceEventTime(16) }
            up()
        }
        compose.waitForIdle()
        assertEquals("Beta.mp3\nGamma.mp3\nAlpha.mp3\nDelta.mp3", app.prefs.customOrder)

        // Beta is now first, so one step down swaps it with Gamma; the bounds check then shows the
        // list redrawn in the stored order.
        row("Beta").performCustomAccessibilityActionWithLabel("Nach unten verschieben")
        assertEquals("Gamma.mp3\nBeta.mp3\nAlpha.mp3\nDelta.mp3", app.prefs.customOrder)
        assertTrue(compose.onNodeWithText("Gamma").getBoundsInRoot().top < compose.onNodeWithText("Beta").getBoundsInRoot().top)
    }

    @Test
    fun sortsByRecentOrTitleHidesFinishedBooksAndShowsInfo() {
        app.progress.update("Beta.mp3") { it.copy(lastPlayed = 2) }
        app.progress.update("Gamma.mp3") { it.copy(lastPlayed = 1) }
        app.progress.update("Delta.mp3") { it.copy(finished = true) }
        // The files are loaded in an order that neither sort yields, so only real sorting passes:
        // by default lastPlayed, highest first (Beta 2, Gamma 1, Alpha unset), then alphabetically
        // after choosing Titel.
        load(4, "Gamma.mp3", "Beta.mp3", "Alpha.mp3", "Delta.mp3")
        fun top(title: String) = compose.onNodeWithText(title).getBoundsInRoot().top
        assertTrue(top("Beta") < top("Gamma") && top("Gamma") < top("Alpha"))
        compose.onNodeWithText("Delta").assertDoesNotExist()

        compose.onNodeWithContentDescription("Mehr").performClick()
        compose.onNodeWithText("Titel").performClick()
        assertTrue(top("Alpha") < top("Beta") && top("Beta") < top("Gamma"))
        compose.onNodeWithContentDescription("Mehr").performClick()
        compose.onNodeWithText("Beendete anzeigen").performClick()
        compose.onNodeWithText("Delta").assertExists()

        compose.onAllNodesWithContentDescription("Info")[0].performClick()
        compose.onNodeWithText("Dauer").assertExists()
    }

    @Test
    fun deleteAsksThenRemovesFilesProgressAndClosesThePlayer() {
        File(app.library.root, "Reihe/reihe_meta.xml").apply { parentFile!!.mkdirs() }.writeText("<title>Reihe</title>")
        // Both parts load as one book named after the Weg folder, as the dialog text shows; its
        // parent Reihe also holds the meta file written above.
        load(1, "Reihe/Weg/1.mp3", "Reihe/Weg/2.mp3")
        val book = app.library.books.single()
        app.progress.update(book.id) { it.copy(position = 1.0) }
        compose.runOnUiThread { app.player.open(book) }
        compose.onNodeWithContentDescription("Player").assertExists()

        compose.onNodeWithContentDescription("Löschen").performClick()
        compose.onNodeWithText("„Weg“ löschen?").assertExists()
        compose.onNodeWithText("Löschen").performClick()

        // The whole Reihe folder goes, meta file included, not only Weg.
        assertFalse(File(app.library.root, "Reihe").exists())
        assertFalse(app.progress.has(book.id))
        assertNull(app.player.book)
        compose.onNodeWithText("Keine Hörbücher").assertExists()
        compose.onNodeWithContentDescription("Player").assertDoesNotExist()
    }
}
