package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jaltazo.ohrwerk.library.Library
import de.jaltazo.ohrwerk.model.ListeningLog
import de.jaltazo.ohrwerk.model.ProgressStore
import de.jaltazo.ohrwerk.model.TimeFormat

/** Item content of the book list in [StatsScreen]: cover, title, date line and total listening time. */
internal fun BookListItem(
    items: List<String>,
    library: Library,
    progressStore: ProgressStore,
    log: ListeningLog,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val bookID = items[index]
        val book = library.books.firstOrNull { it.id == bookID }
        val progress = progressStore.progress(bookID)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                // TalkBack: merge the row into a single stop.
                .semantics(mergeDescendants = true, BookRowSemantics),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // book is null when no library book has this ID; the cover then gets null and the
            // title falls back below.
            Cover(book?.cover, Modifier.size(44.dp), 6.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the column only the width left after cover and time, so a long
            // title is ellipsized instead of pushing the time out.
            Column(modifier = Modifier.weight(1f)) {
                // Title from the library; otherwise the title recorded with the latest session
                // of this book; otherwise the book ID.
                val title = book?.title
                    ?: (log.sessions.findLast { it.bookId == bookID }?.bookTitle ?: bookID)
                Text(
                    title,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // "beendet am …" for a finished book, otherwise "angefangen am …" from the
                // first listening, otherwise nothing.
                val dateLine = if (progress.finished && progress.finishedAt != null) {
                    "beendet am " + format(progress.finishedAt, dateFormat)
                } else {
                    // A finished book with no finishedAt also takes this branch and shows its
                    // start date; with no logged listening firstListened gives null.
                    log.firstListened(bookID)?.let { "angefangen am " + format(it, dateFormat) }
                }
                // With no date line no second Text is added, so the row shows only the title.
                dateLine?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            Text(TimeFormat.long(log.total(bookID)), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
}
