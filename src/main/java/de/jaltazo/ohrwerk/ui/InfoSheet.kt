/*
 * Shows a modal bottom sheet with details about one book: a header with cover, title and author,
 * an audiobook section, and an audio section. The book's fields and the listening total from the
 * app log are read directly on each composition. The audio details come from AudioInfo.analyze,
 * which runs once per book id on the IO dispatcher. Its result lands in a remembered state, and
 * until then the audio section shows a spinner.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jaltazo.ohrwerk.library.AudioInfo
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.TimeFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoSheet(book: Book, dismiss: () -> Unit) {
    val app = app()
    val log = app.log
    // Keyed by book.id, so opening the sheet for another book resets this to null and the spinner
    // shows again while the new analysis runs.
    var info by remember(book.id) { mutableStateOf<AudioInfo?>(null) }

    // Reading the audio files is slow, so it runs off the main thread
    LaunchedEffect(book.id) { info = withContext(Dispatchers.IO) { AudioInfo.analyze(book.files, book.fileDurations) } }

    // skipPartiallyExpanded makes the sheet open fully at once rather than stopping at a
    // half-height state.
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // Scrolling keeps every row reachable when the content is taller than the sheet.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Text("Info", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp))
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Cover(book.cover, Modifier.size(72.dp))
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(book.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // The author line is left out entirely when the book has no author.
                    book.author?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }

            SectionHeader("Hörbuch")
            LabeledValue("Dauer", TimeFormat.long(book.duration))
            if (book.chapters.isNotEmpty()) LabeledValue("Kapitel", book.chapters.size.toString())
            // Totals below 60 show a dash instead of a time, so 59 prints "–" and 60 is formatted.
            val listened = log.total(book.id)
            LabeledValue("Gehört", if (listened < 60) "–" else TimeFormat.long(listened))
            LabeledValue("Dateien", book.files.size.toString())
            // Unlike the audio section, this row shows no placeholder while loading; it simply
            // appears once the analysis finishes.
            info?.let { LabeledValue("Auf dem Gerät", TimeFormat.bytes(it.bytes)) }
            // Only one trailing slash is stripped, so "a/b/" is shown as "a/b".
            LabeledValue("Ort", book.id.removeSuffix("/"))

            SectionHeader("Audio")
            // Copied into a local because a delegated state property cannot be smart-cast after
            // the null check.
            val audio = info
            if (audio == null) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Lese Datei …", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LabeledValue("Format", audio.formats.joinToString(", "))
                // An empty codec list shows a dash, while the format list has no such fallback.
                LabeledValue("Codec", audio.codecs.joinToString(", ").ifEmpty { "–" })
                LabeledValue("Bitrate", audio.bitrateText, audio.qualityText)
                LabeledValue("Abtastrate", audio.sampleRateText)
                LabeledValue("Kanäle", audio.channelText)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
