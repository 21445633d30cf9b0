/*
 * Shows listening statistics from the app's log: a summary block, bars for the last seven days,
 * and one row per logged book. The top-bar menu only sets confirmReset. The dialog below the
 * Scaffold then calls log.removeAll, so a reset always takes two taps. When the log has no
 * sessions, the list shows only the empty-state item and stops. Book rows pass key, content-type
 * and content objects built from the same ids list to items.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.jaltazo.ohrwerk.model.TimeFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun StatsScreen(back: () -> Unit) {
    val ctx = app()
    // ctx also supplies library and progress, which the book rows read alongside this log.
    val log = ctx.log
    // menu opens the dropdown and confirmReset opens the dialog. Both live in remember, so they
    // survive recomposition but are reset when the screen leaves composition.
    var menu by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }

    Scaffold(topBar = {
        BackBar("Statistik", back) {
            IconButton(onClick = { menu = true }, content = StatsScreenSingletons.moreVertIcon)
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = StatsScreenSingletons.resetStatsText,
                    onClick = { menu = false; confirmReset = true },
                    leadingIcon = StatsScreenSingletons.deleteIcon,
                )
            }
        }
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            if (log.sessions.isEmpty()) {
                item(content = StatsScreenSingletons.emptyStateItem)
                // Returning from the builder skips the summary, header, book rows and trailing
                // spacer, so an empty log shows exactly one item.
                return@LazyColumn
            }
            item {
                // Die Übersicht ist für TalkBack ein einziger Halt.
                Column(Modifier.semantics(mergeDescendants = true, StatsSummarySemantics)) {
                    // Die letzten 7 Tage beginnen um Mitternacht vor sechs Tagen, wie perDay(7).
                    val since = LocalDate.now().minusDays(6).atStartOfDay(ZoneId.systemDefault())
                        .toInstant().toEpochMilli()
                    LabeledValue("Gesamt", TimeFormat.long(log.total()))
                    LabeledValue("Letzte 7 Tage", TimeFormat.long(log.total(since)))
                    DayBars(log.perDay(7))
                    LabeledValue("Tage in Folge", log.streak().toString())
                    // The row appears only when getLongestSession returns a session; its book
                    // title goes in as the third argument.
                    log.getLongestSession()?.let {
                        LabeledValue("Längste Sitzung", TimeFormat.long(it.seconds), it.bookTitle)
                    }
                    LabeledValue("Durch Tempo gespart", TimeFormat.long(log.getSavedBySpeed()))
                }
            }
            item(content = StatsScreenSingletons.sectionHeaderItem)
            // Jedes protokollierte Buch einmal, das meistgehörte zuerst.
            val ids = log.sessions.map { it.bookId }.distinct().sortedWith(TotalDescendingComparator(log))
            // The count, key, content type and content all index into the same ids list, so they
            // must stay built from it together.
            items(
                ids.size,
                key = BookListItemKey({ it }, ids),
                contentType = BookListItemContentType(BookListNullContentType, ids),
                itemContent = BookListItem(ids, ctx.library, ctx.progress, log),
            )
            item(content = StatsScreenSingletons.spacerItem)
        }
    }

    // The dialog sits outside the Scaffold and shows whenever confirmReset is true; every button
    // and dismissal sets it back to false.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = { log.removeAll(); confirmReset = false },
                    content = StatsScreenSingletons.deleteButtonText)
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }, content = StatsScreenSingletons.cancelButtonText)
            },
            title = StatsScreenSingletons.confirmQuestionText,
            text = StatsScreenSingletons.keepDataText,
        )
    }
}

/** Balken je Tag, heute rechts; der längste Tag füllt die volle Höhe. */
@Composable
private fun DayBars(days: List<Pair<LocalDate, Double>>) {
    // coerceAtLeast(1.0) keeps the divisor positive, so a week without listening gives zero-height
    // bars instead of 0/0. Example: days of 1800 s and 3600 s give max 3600 and heights of 24 dp
    // and 48 dp.
    val max = days.maxOf { it.second }.coerceAtLeast(1.0)
    LazyRow(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        items(
            days.size,
            key = DayBarItemKey({ it.first }, days),
            contentType = DayBarItemContentType(DayBarNullContentType, days),
        ) { index ->
            val (day, seconds) = days[index]
            Column(Modifier.width(36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // A fixed 48 dp box aligned at the bottom makes all bars grow upward from one
                // baseline.
                Box(Modifier.height(48.dp), contentAlignment = Alignment.BottomCenter) {
                    Box(
                        Modifier
                            .width(16.dp)
                            .height((48 * seconds / max).dp.coerceAtLeast(2.dp))
                            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp))
                    )
                }
                // Weekday names are always short German forms, whatever the device locale.
                Text(day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.GERMAN), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
