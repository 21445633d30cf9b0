/*
 * Drives the UI from the library to Discover, searches ARD for Lübeck and opens a series and an
 * episode. It downloads the episode and waits until the library holds the book. It then goes back
 * twice and checks that the query and its results return. StartupRule wraps the compose rule, and
 * StandIn.use points network calls at the local server before each test.
 */
package de.jaltazo.ohrwerk.discover

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.StartupRule
import de.jaltazo.ohrwerk.ui.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoverScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StartupRule()).around(compose)

    @Before
    fun server() = StandIn.use()

    /**
     * Polls for up to 20 s until any node carries the text, since search, details and download
     * finish asynchronously.
     */
    private fun shows(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun seriesEpisodeOfferDownloadsIntoTheLibrary() {
        compose.onNodeWithContentDescription("Entdecken").performClick()
        // ARD ist voreingestellt.
        compose.onNode(hasSetTextAction()).performTextInput("Lübeck")
        shows("Reihen")
        compose.onNodeWithText("Nachtzug nach Lübeck").performClick()
        shows("Ein Krimi in drei Folgen.")
        compose.onNodeWithText("Abfahrt").performClick()
        shows("Herunterladen")
        compose.onNodeWithText("NDR Kultur").assertExists()
        compose.onNodeWithText("Herunterladen").performClick()
        val library = (compose.activity.application as OhrwerkApp).library
        // idleUntil also runs the main looper, which the library update after the download needs.
        idleUntil { library.books.any { it.title == "Abfahrt" && it.author == "NDR Kultur" } }
        // Zurück zu Entdecken: das Suchwort und seine Treffer sind wieder da.
        repeat(2) { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } }
        // The query text survived leaving and returning, before the search has run again.
        compose.onNodeWithText("Lübeck").assertExists()
        compose.mainClock.advanceTimeBy(500) // die Suche wartet, bis das Tippen ruht
        shows("Nachtzug nach Lübeck")
    }
}
