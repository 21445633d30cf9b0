/*
 * Clicks through the player screen of MainActivity and checks that each control reaches the shared
 * player: play and pause, the position slider, skip buttons, rate, sleep timer, chapter list and
 * info. It reuses book from PlayerModelTest in the same package, here with three 300 s parts.
 */
package de.jaltazo.ohrwerk.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.StartupRule
import de.jaltazo.ohrwerk.ui.MainActivity
import de.jaltazo.ohrwerk.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StartupRule()).around(compose)

    /**
     * Both helpers scroll the node into view before clicking it.
     */
    private fun click(description: String) = compose.onNodeWithContentDescription(description).performScrollTo().performClick()
    private fun clickText(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun controlsDriveThePlayer() {
        val app = compose.activity.application as OhrwerkApp
        val player = app.player
        compose.runOnUiThread { compose.activity.navigate(Screen.Player) }
        compose.onNodeWithText("Kein Hörbuch geöffnet").assertExists()
        val b = book(app, "Hörbuch", 300)
        compose.runOnUiThread { player.open(b) }
        compose.onNodeWithText("Hörbuch").assertExists()
        click("Abspielen")
        assertTrue(player.isPlaying)
        click("Pause")
        assertFalse(player.isPlaying)
        // The slider goes to 285 s; 30 forward gives 315, and 15 back gives 300, the start of Teil
        // 2.
        compose.onNodeWithContentDescription("Position").performSemanticsAction(SemanticsActions.SetProgress) { it(285f) }
        click("30 Sekunden vor")
        click("15 Sekunden zurück")
        assertEquals(300.0, player.currentTime, 0.01)
        compose.onNodeWithText("Teil 2").assertExists()
        // 5:00 is the position in the whole book and −10:00 the 600 s left of 900; that minus is
        // the typographic minus sign, not a hyphen.
        compose.onNodeWithText("5:00").assertExists()
        compose.onNodeWithText("−10:00").assertExists()
        // Tapping the current rate opens the choices, which are written with a decimal comma.
        clickText("1×")
        compose.onNodeWithText("1,2×").assertExists()
        clickText("1,5×")
        assertEquals(1.5f, player.rate)
        click("Schlaf-Timer")
        clickText("15 Minuten")
        compose.onNodeWithText("15:00").assertExists()
        click("Kapitel")
        clickText("Teil 1")
        assertEquals(0.0, player.currentTime, 0.01)
        // The player is playing here although Pause was clicked above.
        assertTrue(player.isPlaying)
        compose.onNodeWithContentDescription("Info").performClick()
        compose.onNodeWithText("Dauer").assertExists()
    }
}
