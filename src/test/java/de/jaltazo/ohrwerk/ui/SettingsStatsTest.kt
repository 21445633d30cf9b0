/*
 * Runs the settings, storage and statistics screens of MainActivity and checks both what they show
 * and what reaches storage and the player. Persistence is checked through fresh Prefs and
 * ListeningLog instances rather than the app's own. Library state is seeded with plain files and
 * progress entries and reloaded before the screens open.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.StartupRule
import de.jaltazo.ohrwerk.library.WAV
import de.jaltazo.ohrwerk.library.audio
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.ListeningLog
import de.jaltazo.ohrwerk.model.ListeningSession
import de.jaltazo.ohrwerk.model.MonoMode
import de.jaltazo.ohrwerk.model.Prefs
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SettingsStatsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StartupRule()).around(compose)

    private val app get() = compose.activity.application as OhrwerkApp

    private fun choose(row: String, choice: String) {
        compose.onNodeWithText(row).performScrollTo().performClick()
        compose.onNodeWithText(choice).performClick()
    }

    private fun top(text: String) = compose.onNodeWithText(text).getBoundsInRoot().top

    @Test
    fun settingsAreStoredAndReachThePlayer() {
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        choose("Zurückspringen", "10 Sekunden")
        // The mono row is found by its current value, Automatisch, which after the choice reads
        // Immer Mono.
        choose("Automatisch", "Immer Mono")

        // A new Prefs instance shows the values were written to storage, not only held in memory.
        val stored = Prefs(app)
        assertEquals(10, stored.skipBack)
        assertEquals(MonoMode.MONO, stored.monoMode)
        compose.onNodeWithText("Immer Mono").assertExists()
        assertEquals(MonoMode.MONO, app.player.mono.mode)
        val file = File(app.library.root, "Skip.wav").audio()
        compose.runOnUiThread {
            app.player.open(Book("Skip.wav", file, listOf(file), listOf(60.0), listOf(null), "Skip", null, 60.0, emptyList(), null))
            app.player.seek(30.0)
            app.player.skipBack()
            assertEquals(20.0, app.player.currentTime, 0.01)
        }
    }

    @Test
    fun storageListsLargestFirstAndFinishedBooksAreDeleted() {
        val root = app.library.root
        for ((name, size) in listOf("Offen" to 1000, "Fertig" to 3000, "Mittel" to 2000))
            // Three files of 1000, 3000 and 2000 zero bytes, 6000 in all, which the settings
            // screen shows as 6 KB.
            File(root, "$name.mp3").writeBytes(ByteArray(size))
        app.progress.update("Fertig.mp3") { it.copy(finished = true) }
        app.progress.update("Offen.mp3") { it.copy(position = 5.0) }
        // The reload runs in the app scope, so the test waits on storageBytes instead.
        app.scope.launch { app.library.reload() }
        compose.waitUntil(5000) { app.library.storageBytes == 6000L }

        compose.onNodeWithContentDescription("Einstellungen").performClick()
        compose.onNodeWithText("6 KB").performScrollTo().performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("3 KB").fetchSemanticsNodes().isNotEmpty() }
        // The list runs by size, largest first.
        assertTrue(top("3 KB") < top("2 KB") && top("2 KB") < top("1 KB"))
        assertTrue(top("Fertig") < top("Mittel") && top("Mittel") < top("Offen"))

        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithText("Beendete Hörbücher löschen").performScrollTo().performClick()
        compose.onNodeWithText("1 beendete Hörbücher löschen?").assertExists()
        compose.onNodeWithText("Löschen").performClick()
        // 6000 minus Fertig's 3000 leaves 3000, shown as 3 KB; Offen keeps its position 5.0, and
        // with no finished book left the delete entry is disabled.
        compose.waitUntil(5000) { app.library.storageBytes == 3000L }

        assertFalse(File(root, "Fertig.mp3").exists() || app.progress.has("Fertig.mp3"))
        assertEquals(5.0, app.progress.progress("Offen.mp3").position, 0.0)
        assertEquals(listOf("Mittel.mp3", "Offen.mp3"), app.library.books.map { it.id }.sorted())
        compose.onNodeWithText("3 KB").assertExists()
        compose.onNodeWithText("Beendete Hörbücher löschen").assertIsNotEnabled()
    }

    @Test
    fun statisticsSummarizeTheLogAndResetClearsIt() {
        // Epoch millis of local midnight the given number of days back.
        fun at(daysAgo: Long) = LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        app.log.sessions += listOf(
            ListeningSession(bookId = "a", bookTitle = "Alpha", start = at(0), seconds = 600.0, bookSeconds = 900.0),
            ListeningSession(bookId = "b", bookTitle = "Beta", start = at(1), seconds = 1800.0, bookSeconds = 1800.0),
            ListeningSession(bookId = "a", bookTitle = "Alpha", start = at(0), seconds = 1500.0, bookSeconds = 1500.0),
            ListeningSession(bookId = "c", bookTitle = "Gamma", start = at(10), seconds = 3000.0, bookSeconds = 3000.0),
        )
        app.log.save()
        compose.onNodeWithContentDescription("Statistik").performClick()

        // The summary is one node whose texts alternate label and value, so each value is read as
        // the text after its label.
        val summary = compose.onNode(hasText("Gesamt")).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
        assertEquals(11 + 7, summary.size)
        // 600 + 1800 + 1500 + 3000 = 6900 s is 1 h 55 min. The last seven days drop the 10-day-old
        // session, leaving 3900 s, 1 h 5 min. Today and yesterday make a streak of 2. The longest
        // session is 3000 s, 50 min. Only the first session saves time, 900 − 600 = 300 s.
        for ((label, value) in listOf("Gesamt" to "1 Std., 55 Min.", "Letzte 7 Tage" to "1 Std., 5 Min.", "Tage in Folge" to "2",
            "Längste Sitzung" to "50 Min.", "50 Min." to "Gamma", "Durch Tempo gespart" to "5 Min."))
            // indexOf finds the first 50 Min., the longest session's value, so the text after it
            // is that session's book.
            assertEquals(value, summary[summary.indexOf(label) + 1])
        val rows = compose.onAllNodes(hasText("angefangen am", substring = true)).fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].let { it.first().text to it.last().text } }
        // Rows run by time listened, most first: Gamma 3000 s, Alpha 600 + 1500 = 2100 s or 35
        // min, Beta 1800 s; ordering by start date would give another order.
        assertEquals(listOf("Gamma" to "50 Min.", "Alpha" to "35 Min.", "Beta" to "30 Min."), rows)

        compose.onNodeWithContentDescription("Mehr").performClick()
        compose.onNodeWithText("Statistik zurücksetzen").performClick()
        compose.onNodeWithText("Gesamte Hörstatistik löschen?").assertExists()
        compose.onNodeWithText("Löschen").performClick()
        // A freshly loaded ListeningLog shows the reset also reached storage.
        assertTrue(app.log.sessions.isEmpty() && ListeningLog(app).sessions.isEmpty())
        compose.onNodeWithText("Noch nichts gehört").assertExists()
    }
}
