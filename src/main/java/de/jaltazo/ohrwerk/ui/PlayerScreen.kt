/*
 * Shows the book loaded in PlayerModel with its cover, position slider, transport buttons, tempo
 * and sleep-timer menus, and optional chapter and info sheets. Every value shown is read from
 * player and prefs on each recomposition, and every button calls straight into player. The slider
 * keeps a local dragged value, so the thumb and time labels follow the finger while the actual
 * seek waits until release. Without a book, only an empty state is drawn, and both sheets stay
 * hidden.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jaltazo.ohrwerk.model.Prefs
import de.jaltazo.ohrwerk.model.TimeFormat
import de.jaltazo.ohrwerk.player.SleepTimer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(back: () -> Unit) {
    val ctx = app()
    val player = ctx.player
    val prefs = ctx.prefs
    // Read once per recomposition; every check below uses this snapshot.
    val book = player.book
    var showChapters by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }

    Scaffold(topBar = {
        BackBar("Player", back) {
            // The info action is offered only when a book is loaded.
            if (book != null) IconButton(onClick = { showInfo = true }) { Icon(Icons.Rounded.Info, "Info") }
        }
    }) { padding ->
        if (book == null) {
            Box(Modifier.padding(padding)) {
                EmptyState(Icons.Rounded.Headphones, "Kein Hörbuch geöffnet", "Wähle in der Bibliothek ein Hörbuch aus.")
            }
            // Leaves the content lambda early, so the controls below never see a null book.
            return@Scaffold
        }
        // Beim Ziehen zeigt der Regler die gezogene Stelle; gesprungen wird erst beim Loslassen.
        var dragged by remember { mutableStateOf<Float?>(null) }
        // Both time labels use this value, so they follow the thumb during a drag rather than
        // playback.
        val time = dragged?.toDouble() ?: player.currentTime
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Cover(book.cover, Modifier.fillMaxWidth(0.8f).aspectRatio(1f), 12.dp)
            Spacer(Modifier.height(20.dp))
            Text(book.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            book.author?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center) }
            // currentChapter is an index into book.chapters; tapping the title opens the chapter
            // sheet.
            player.currentChapter?.let { i ->
                Text(book.chapters[i].title, Modifier.clickable { showChapters = true }.padding(8.dp),
                    color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center)
            }

            // A tap also passes through onValueChange, so dragged is set and the seek still
            // happens on release. Resetting dragged afterwards hands the thumb back to the
            // playback position. The range is at least 0..1, so a book of duration 0 still gets a
            // non-empty range.
            Slider(
                value = time.toFloat(),
                onValueChange = { dragged = it },
                onValueChangeFinished = { dragged?.let { player.seek(it.toDouble()) }; dragged = null },
                valueRange = 0f..book.duration.toFloat().coerceAtLeast(1f),
                modifier = Modifier.semantics { contentDescription = "Position" },
            )
            Row(Modifier.fillMaxWidth()) {
                Text(TimeFormat.clock(time), style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.weight(1f))
                // Remaining time, e.g. duration 3600 s at time 600 s shows the clock for 3000 s.
                Text("−" + TimeFormat.clock(book.duration - time), style = MaterialTheme.typography.labelMedium)
            }

            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                // The label and the spoken description both take the step in seconds from prefs.
                TextButton(onClick = player::skipBack, Modifier.semantics { contentDescription = "${prefs.skipBack} Sekunden zurück" }) {
                    Text("−${prefs.skipBack}", style = MaterialTheme.typography.titleLarge)
                }
                // One button toggles between pause and play, and its icon and description follow
                // isPlaying.
                FilledIconButton(onClick = { if (player.isPlaying) player.pause() else player.play() }, Modifier.size(72.dp)) {
                    Icon(
                        if (player.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (player.isPlaying) "Pause" else "Abspielen",
                        modifier = Modifier.size(40.dp),
                    )
                }
                TextButton(onClick = player::skipForward, Modifier.semantics { contentDescription = "${prefs.skipForward} Sekunden vor" }) {
                    Text("+${prefs.skipForward}", style = MaterialTheme.typography.titleLarge)
                }
            }

            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                // The Box anchors the menu to its button, and each Box has its own open flag.
                Box {
                    var open by remember { mutableStateOf(false) }
                    TextButton(onClick = { open = true }, Modifier.semantics { contentDescription = "Tempo" }) {
                        Text(TimeFormat.rate(player.rate))
                    }
                    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                        // The current rate is set in bold; choosing one closes the menu and
                        // applies it to the player.
                        for (rate in Prefs.rates) {
                            DropdownMenuItem(
                                text = { Text(TimeFormat.rate(rate), fontWeight = if (rate == player.rate) FontWeight.SemiBold else FontWeight.Normal) },
                                onClick = { open = false; player.setRate(rate) },
                            )
                        }
                    }
                }
                Box {
                    var open by remember { mutableStateOf(false) }
                    TextButton(onClick = { open = true }) {
                        Icon(Icons.Rounded.Bedtime, contentDescription = "Schlaf-Timer")
                        // The remaining time appears beside the icon only while a timer is
                        // running.
                        player.sleepRemaining?.let { Text(TimeFormat.clock(it), Modifier.padding(start = 4.dp)) }
                    }
                    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                        // Six choices in order: off (null), 15, 30, 45 and 60 minutes, then end of
                        // chapter.
                        val choices = listOf(null, 15, 30, 45, 60).map { m -> m?.let { SleepTimer.Minutes(it) } } + SleepTimer.EndOfChapter
                        for (timer in choices) {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        when (timer) {
                                            null -> "Aus"
                                            is SleepTimer.Minutes -> "${timer.minutes} Minuten"
                                            SleepTimer.EndOfChapter -> "Ende des Kapitels"
                                        },
                                        fontWeight = if (timer == player.sleepTimer) FontWeight.SemiBold else FontWeight.Normal,
                                    )
                                },
                                onClick = { open = false; player.setSleepTimer(timer) },
                            )
                        }
                    }
                }
                // Books without chapters get no chapter button.
                if (book.chapters.isNotEmpty()) {
                    IconButton(onClick = { showChapters = true }) { Icon(Icons.AutoMirrored.Rounded.List, "Kapitel") }
                }
            }
        }
    }

    // The book is checked again because showChapters can still be true after the player has no
    // book.
    if (book != null && showChapters) {
        val dismiss = { showChapters = false }
        val chapters = book.chapters
        ModalBottomSheet(onDismissRequest = dismiss) {
            LazyColumn(Modifier.padding(bottom = 24.dp)) {
                // Read once for the list and passed to every row.
                val current = player.currentChapter
                // Chapter ids are the row keys, so Compose requires them to be unique within the
                // book.
                items(chapters.size, key = ChapterKey({ _, chapter -> chapter.id }, chapters), contentType = ChapterContentType(chapters)) { i ->
                    ChapterItem(chapters, current, player, dismiss)(this, i)
                }
            }
        }
    }
    // Closing the sheet only resets showInfo.
    if (book != null && showInfo) InfoSheet(book) { showInfo = false }
}
