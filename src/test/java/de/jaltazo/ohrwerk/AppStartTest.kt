/*
 * Starts MainActivity under Robolectric and checks which screen appears. The library shows by
 * default, and the player shows when the launch intent carries openPlayer = true, with Back
 * returning to the library. StartupRule runs outside the compose rule, so startup providers and
 * the playback service exist before any activity launches.
 */
package de.jaltazo.ohrwerk

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import de.jaltazo.ohrwerk.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty compose rule attaches to whichever activity ActivityScenario launches, so each test
     * can choose its own intent.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StartupRule()).around(compose)

    @Test
    fun startsOnTheLibrary() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Bibliothek").assertExists()
        }
    }

    @Test
    fun openPlayerExtraShowsThePlayerAndBackReturns() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("openPlayer", true)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.onNodeWithText("Player").assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Bibliothek").assertExists()
        }
    }
}
