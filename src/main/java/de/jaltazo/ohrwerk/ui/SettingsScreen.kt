/*
 * Builds the settings screen and a per-book storage screen in Compose. Each settings row shows a
 * value read from the app's prefs and writes the user's choice back through its onChange callback.
 * For skip intervals, channel mode and lock-screen buttons, that callback also calls
 * player.applySettings right after the write. A confirm dialog deletes all finished books in one
 * pass and then launches cleanUpLibrary on the screen's coroutine scope. StorageScreen computes
 * book sizes off the main thread and lists the books largest first.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.jaltazo.ohrwerk.model.Appearance
import de.jaltazo.ohrwerk.model.DownloadQuality
import de.jaltazo.ohrwerk.model.LockScreenButtons
import de.jaltazo.ohrwerk.model.MonoMode
import de.jaltazo.ohrwerk.model.Prefs
import de.jaltazo.ohrwerk.model.TimeFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * navigate is used only to open Screen.Storage from the storage row; back is handed to the top
 * bar.
 */
@Composable
fun SettingsScreen(navigate: (Screen) -> Unit, back: () -> Unit) {
    val ctx = app()
    val prefs = ctx.prefs
    val player = ctx.player
    val lib = ctx.library
    val scope = rememberCoroutineScope()

    // Beendete Hörbücher für den Sammellösch-Knopf; ohne sie ist der Knopf gesperrt.
    var confirmFinished by remember { mutableStateOf(false) }
    // Recomputed on every recomposition by checking each book's progress, so the button state, the
    // dialog title count and the books actually deleted all come from this same list.
    val finished = lib.books.filter { ctx.progress.progress(it.id).finished }

    Scaffold(topBar = { BackBar("Einstellungen", back) }) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            SectionHeader("Wiedergabe")
            // The pref is written before applySettings, so the player reads the new interval when
            // it reapplies.
            ChoiceRow("Zurückspringen", prefs.skipBack, Prefs.skipChoices, { "$it Sekunden" },
                onChange = { prefs.skipBack = it; player.applySettings() })
            ChoiceRow("Vorspringen", prefs.skipForward, Prefs.skipChoices, { "$it Sekunden" },
                onChange = { prefs.skipForward = it; player.applySettings() })
            // Only the pref is written here; unlike the skip rows, no applySettings call follows.
            ChoiceRow("Tempo für neue Bücher", prefs.defaultRate, Prefs.rates, TimeFormat::rate,
                onChange = { prefs.defaultRate = it })
            // A choice of 0 is labelled "Aus", any other value as seconds, e.g. 10 becomes "10
            // Sekunden".
            ChoiceRow("Nach Pause zurück", prefs.rewindAfterPause, Prefs.rewindChoices,
                { if (it == 0) "Aus" else "$it Sekunden" },
                onChange = { prefs.rewindAfterPause = it })
            Footer("Wer länger als eine Minute pausiert hat, hört beim Weiterspielen die letzten Sekunden noch einmal.")

            SectionHeader("Kanäle")
            ChoiceRow("Kanäle", prefs.monoMode, MonoMode.entries, { it.title },
                onChange = { prefs.monoMode = it; player.applySettings() })
            Footer("Automatisch: Liegt der Ton nur auf einer Seite, wie bei manchen alten Hörspielen, " +
                    "hörst du ihn auf beiden Ohren. Echtes Stereo bleibt erhalten.")

            SectionHeader("Sperrbildschirm")
            ChoiceRow("Tasten", prefs.lockScreenButtons, LockScreenButtons.entries, { it.title },
                onChange = { prefs.lockScreenButtons = it; player.applySettings() })
            Footer("Was in der Benachrichtigung und auf dem Sperrbildschirm neben Play steht: " +
                    "Sprungtasten oder Kapitel zurück und vor.")

            SectionHeader("Schlaf-Timer")
            SwitchRow("Am Ende leise ausblenden", prefs.sleepFade,
                onChange = { prefs.sleepFade = it })
            Footer("Die letzten 15 Sekunden werden langsam leiser, statt abrupt zu enden.")

            SectionHeader("Darstellung")
            ChoiceRow("Darstellung", prefs.appearance, Appearance.entries, { it.title },
                onChange = { prefs.appearance = it })

            SectionHeader("Entdecken")
            ChoiceRow("Download-Qualität", prefs.downloadQuality, DownloadQuality.entries,
                { it.title }, onChange = { prefs.downloadQuality = it })
            Footer("Platzsparend lädt 64 kbit/s, das reicht für Sprache und braucht etwa halb so viel Speicher.")

            SectionHeader("Speicher")
            LabeledValue("Belegt", TimeFormat.bytes(lib.storageBytes), onClick = { navigate(Screen.Storage) })
            // A plain Text acting as a button. With no finished books the click is disabled and
            // the label is dimmed to 38% alpha of onSurface; otherwise it uses the error color. A
            // click only opens the confirm dialog.
            Text(
                "Beendete Hörbücher löschen",
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = finished.isNotEmpty(), role = Role.Button) { confirmFinished = true }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                color = if (finished.isEmpty()) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                else MaterialTheme.colorScheme.error,
            )

            HorizontalDivider(Modifier.padding(top = 16.dp))
            LabeledValue("Version", "1.0.1 (2)")
        }
    }

    if (confirmFinished) {
        // Dismissing, cancelling and confirming all reset confirmFinished, which closes the
        // dialog.
        AlertDialog(
            onDismissRequest = { confirmFinished = false },
            confirmButton = {
                TextButton(onClick = {
                    for (book in finished) {
                        // If the loaded book is about to be deleted, the player is closed first.
                        if (player.book?.id == book.id) player.close()
                        // Progress is dropped only when lib.delete returns true, so a book that
                        // fails to delete keeps its progress. cleanUpLibrary runs once, after the
                        // whole loop.
                        if (lib.delete(book)) ctx.progress.remove(book.id)
                    }
                    confirmFinished = false
                    scope.launch { cleanUpLibrary(lib) }
                }) { ConfirmButtonText() }
            },
            dismissButton = { TextButton(onClick = { confirmFinished = false }) { DismissButtonText() } },
            title = { Text("${finished.size} beendete Hörbücher löschen?") },
            text = { Text(finished.joinToString(", ") { it.title }) },
        )
    }
}

/**
 * The whole row is toggleable with Role.Switch and a minimum height of 52dp. onChange receives the
 * new value, i.e. the opposite of checked.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the free width, which pushes the switch to the end of the
        // row.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // onCheckedChange null: der Klick liegt auf der ganzen Zeile.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Lists every library book with its size, read from the sizes map that the effect fills.
 */
@Composable
fun StorageScreen(back: () -> Unit) {
    val lib = app().library
    // Die Größen werden im IO-Kontext berechnet, damit der Main-Thread frei bleibt.
    var sizes by remember { mutableStateOf(emptyMap<String, Long>()) }
    // Keyed on lib.books, so the effect restarts and recomputes sizes whenever the book list
    // changes.
    LaunchedEffect(lib.books) {
        sizes = withContext(Dispatchers.IO) { computeSizes(lib) }
    }
    Scaffold(topBar = { BackBar("Speicher", back) }) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            // Books without a computed size yet count as 0, so they sort last and show 0 bytes
            // until computeSizes returns. For example, sizes 300 and 120 list the 300 book first.
            val sorted = lib.books.sortedByDescending { sizes[it.id] ?: 0L }
            // Keying by book id keeps each item's identity stable when the order changes after the
            // sizes arrive.
            items(sorted, key = { it.id }) { book ->
                LabeledValue(book.title, TimeFormat.bytes(sizes[book.id] ?: 0L))
            }
        }
    }
}
