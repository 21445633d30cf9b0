/*
 * Provides the small Compose pieces and formatters that the screens share. Each reads only its
 * parameters and MaterialTheme; the download row also reads the application object found through
 * app(). Rows keep a 16 dp start padding and square covers, so the lists line up. The book and
 * download rows derive their progress text and bar from the values passed in.
 */
package de.jaltazo.ohrwerk.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.discover.DownloadJob
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.BookProgress
import de.jaltazo.ohrwerk.model.TimeFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Die Anwendung mit Einstellungen, Bibliothek, Player und Downloads. */
@Composable
fun app(): OhrwerkApp = LocalContext.current.applicationContext as OhrwerkApp

/**
 * Uses full German month names; episodeDate below uses abbreviated ones.
 */
val dateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d. MMMM yyyy", Locale.GERMAN)
val episodeDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d. MMM yyyy", Locale.GERMAN)

/** Zeitpunkt in Millisekunden, in der Zeitzone des Geräts. */
fun format(millis: Long, formatter: DateTimeFormatter): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(formatter)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackBar(title: String, back: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // Long titles stay on one line and end in an ellipsis; actions go to the end of the bar.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { IconButton(onClick = back, content = ComposableSingletons.CommonKt.backIcon) },
        actions = actions,
    )
}

@Composable
fun SectionHeader(title: String) {
    // The larger top padding sets a section apart from the rows above it.
    Text(
        title,
        Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
fun Footer(text: String) {
    Text(
        text,
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun LabeledValue(label: String, value: String, detail: String? = null, onClick: (() -> Unit)? = null) {
    // The row is clickable only when onClick is given; the 48 dp minimum height keeps it large
    // enough to tap.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all remaining width, which pushes the value and the optional detail to
        // the end.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Column(horizontalAlignment = Alignment.End) {
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End)
            detail?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** Zeile mit der gewählten Möglichkeit; ein Tipp öffnet die Auswahl. */
@Composable
fun <T> ChoiceRow(label: String, value: T, choices: List<T>, text: (T) -> String, onChange: (T) -> Unit) {
    // Whether the menu is open is kept only in this composition.
    var open by remember { mutableStateOf(false) }
    Box {
        LabeledValue(label, text(value), onClick = { open = true })
        // The menu is anchored at the row's end, where the current value is shown.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.align(Alignment.CenterEnd)) {
            for (choice in choices) {
                // The current choice, matched with ==, is shown semibold; picking any choice
                // closes the menu before onChange runs.
                DropdownMenuItem(
                    text = { Text(text(choice), fontWeight = if (choice == value) FontWeight.SemiBold else FontWeight.Normal) },
                    onClick = { open = false; onChange(choice) },
                )
            }
        }
    }
}

@Composable
fun Placeholder(modifier: Modifier) {
    // Fills the given size with the theme's highest surface container colour where a cover is
    // missing.
    Box(modifier.background(MaterialTheme.colorScheme.surfaceContainerHighest))
}

@Composable
fun Cover(bitmap: Bitmap?, modifier: Modifier, corner: Dp = 8.dp) {
    // The placeholder and the image get the same clip, so the rounded corners match whether or not
    // a cover exists.
    val clipped = modifier.clip(RoundedCornerShape(corner))
    if (bitmap == null) Placeholder(clipped)
    else Image(bitmap.asImageBitmap(), contentDescription = null, modifier = clipped, contentScale = ContentScale.Crop)
}

/** Cover aus dem Netz; beim Laden und bei Fehlern steht der Platzhalter. */
@Composable
fun CoverUrl(url: String?, modifier: Modifier, corner: Dp = 8.dp) {
    // Uses the same rounded clip and Crop as Cover; while loading and on error the composable
    // placeholders take the image's place.
    SubcomposeAsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(corner)),
        loading = ComposableSingletons.CommonKt.loadingPlaceholder,
        error = ComposableSingletons.CommonKt.errorPlaceholder,
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun EmptyState(icon: ImageVector, heading: String, body: String) {
    // A centred column with a 48 dp icon in the primary colour, then the heading and the body
    // text.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        Text(heading, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

@Composable
fun Loading(text: String) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Ein Treffer der Entdecken-Rubrik. */
@Composable
fun EntryRow(title: String, subtitle: String?, meta: String?, coverUrl: String?, onClick: () -> Unit) {
    // The subtitle and meta lines are left out when null, so rows can differ in height.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverUrl(coverUrl, Modifier.size(56.dp), 6.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            meta?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** Ein Hörbuch der Bibliothek mit Fortschritt, Info und Löschen. */
@Composable
fun BookRow(
    book: Book,
    progress: BookProgress,
    isCurrent: Boolean,
    isDragging: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onInfo: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(if (isDragging) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(book.cover, Modifier.size(56.dp), 6.dp)
        Spacer(Modifier.width(12.dp))
        // Title, author and progress text merge into one element for accessibility services, with
        // BookRowSemantics applied to it.
        Column(Modifier.weight(1f).semantics(mergeDescendants = true, BookRowSemantics)) {
            // The book that is in the player shows its title in the primary colour and semibold.
            Text(
                book.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
            )
            book.author?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // A zero duration gives 0 instead of a division by zero; 1800 s heard of 7200 s gives
            // 0.25.
            val fraction = if (book.duration > 0) (progress.position / book.duration).toFloat().coerceIn(0f, 1f) else 0f
            Text(
                when {
                    progress.finished -> "Beendet"
                    progress.position > 0 -> "noch " + TimeFormat.long(book.duration - progress.position)
                    else -> TimeFormat.long(book.duration)
                },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The bar appears only for books that are started and not finished.
            if (!progress.finished && progress.position > 0) {
                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            }
        }
        IconButton(onClick = onInfo) { Icon(Icons.Rounded.Info, "Info") }
        IconButton(onClick = onDelete) { Icon(Icons.Rounded.Delete, "Löschen") }
    }
}

/** BookRow in the Compose compiler's calling form, as ReorderableBookItem calls it. */
@JvmName("bookRowWithComposer")
internal fun BookRow(
    book: Book,
    progress: BookProgress,
    isCurrent: Boolean,
    isDragging: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onInfo: () -> Unit,
    onDelete: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    val row: @Composable () -> Unit = { BookRow(book, progress, isCurrent, isDragging, modifier, onClick, onInfo, onDelete) }
    @Suppress("UNCHECKED_CAST")
    (row as (Composer, Int) -> Unit)(composer, changed)
}

/** Ein laufender oder gescheiterter Download mit Fortschritt, Wiederholen und Abbrechen. */
@Composable
fun DownloadRow(job: DownloadJob) {
    val downloader = app().downloader
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(job.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val error = job.error
            // A failed job shows only its message, and its progress is not read.
            if (error != null) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
            else {
                val progress = downloader.progress(job)
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                // toInt truncates, so 0.437 shows as 43 %.
                Text(
                    "${(progress * 100).toInt()} % von ${TimeFormat.bytes(job.bytes)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Retry is offered only for failed jobs; cancel is always offered.
        if (job.error != null) IconButton(onClick = { downloader.retry(job) }, content = retryIcon)
        IconButton(onClick = { downloader.cancel(job) }, content = cancelIcon)
    }
}

@Composable
fun ConfirmButtonText() {
    // The error colour marks the destructive confirm action.
    Text("Löschen", color = MaterialTheme.colorScheme.error)
}

@Composable
fun DismissButtonText() {
    Text("Abbrechen")
}
