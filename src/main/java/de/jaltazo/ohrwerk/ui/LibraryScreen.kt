/*
 * Draws the library list, its top-bar menu and its dialogs, working out the visible books on every
 * recomposition from library.books, progress and prefs. Books are sorted by the chosen
 * LibrarySort, split into finished and open, and only the open ones are listed; in CUSTOM mode a
 * drag writes dragOrder, which overrides the stored order until it is saved. Menu actions launch
 * imports, reloads and cleanup in the app-wide scope so they outlive the screen. infoBook,
 * bookToDelete and library.error each show a sheet or dialog while non-null and hide it when reset
 * to null.
 */
package de.jaltazo.ohrwerk.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.jaltazo.ohrwerk.library.Library
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.LibrarySort
import de.jaltazo.ohrwerk.model.Prefs
import de.jaltazo.ohrwerk.model.TimeFormat
import de.jaltazo.ohrwerk.player.PlayerModel
import kotlinx.coroutines.launch
import sh.calvin.reorderable.rememberReorderableLazyListState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(navigate: (Screen) -> Unit) {
    val ctx = app()
    val prefs = ctx.prefs
    val progress = ctx.progress
    val player = ctx.player
    val library = ctx.library
    var menu by remember { mutableStateOf(false) }
    // While non-null, the info sheet below is shown for this book.
    val infoBook = remember { mutableStateOf<Book?>(null) }
    // While non-null, the delete confirmation dialog is shown for this book.
    val bookToDelete = remember { mutableStateOf<Book?>(null) }
    // Reihenfolge während eines Ziehens; null, sobald sie gespeichert ist.
    val dragOrder = remember { mutableStateOf<List<String>?>(null) }

    // Importe laufen im App-Scope weiter, auch wenn der Bildschirm wechselt.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) ctx.scope.launch(block = ImportUrisAction(library, uris).block)
    }
    // The picker hands back null when the user cancels, so nothing is imported then.
    val pickTree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) ctx.scope.launch(block = ImportTreeAction(library, uri).block)
    }

    val sorted = when (prefs.librarySort) {
        // Most recently played comes first; a book never played counts as 0 and sinks to the end,
        // e.g. lastPlayed 500, null, 900 orders as 900, 500, never.
        LibrarySort.RECENT -> library.books.sortedByDescending { progress.progress(it.id).lastPlayed ?: 0L }
        LibrarySort.TITLE -> library.books.sortedWith { a, b -> Library.collator.compare(a.title, b.title) }
        LibrarySort.CUSTOM -> {
            // Bücher, die noch nicht in der eigenen Reihenfolge stehen, kommen nach Titel ans Ende.
            val order = prefs.customOrder.split("\n").withIndex().associate { it.value to it.index }
            // Example: customOrder "b\na" maps b to 0 and a to 1, so books b, a, c sort as b, a,
            // then c, which has no position and gets Int.MAX_VALUE. Unlisted books tie on that
            // value and fall back to title order.
            library.books.sortedWith(compareBy<Book> { order[it.id] ?: Int.MAX_VALUE }
                .then { a, b -> Library.collator.compare(a.title, b.title) })
        }
    }
    // Beendete Bücher sind ausgeblendet, solange showFinished aus ist.
    val finished = if (prefs.showFinished) emptyList() else sorted.filter { progress.progress(it.id).finished }
    // Keeps the sort order of sorted; with showFinished on, finished is empty and open equals
    // sorted.
    val open = sorted.filter { it !in finished }
    // During a drag, the ids in dragOrder are mapped back to current open books, and ids no longer
    // in open are dropped; otherwise shown is just open.
    val shown = dragOrder.value?.mapNotNull { id -> open.firstOrNull { it.id == id } } ?: open

    val lazyListState = rememberLazyListState()
    // The first move of a drag starts from the open ids. Each move copies into a new list so
    // assigning it changes the state and triggers recomposition. Example: [a, b, c] moved from 0
    // to 2 removes a to give [b, c], then inserts it at 2 to give [b, c, a].
    val reorderState = rememberReorderableLazyListState(lazyListState) { from, to ->
        dragOrder.value = (dragOrder.value ?: open.map { it.id }).toMutableList()
            .apply { add(to.index, removeAt(from.index)) }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Bibliothek") },
            actions = {
                if (player.book != null) IconButton(onClick = { navigate(Screen.Player) }) {
                    Icon(Icons.Rounded.PlayCircle, contentDescription = "Player")
                }
                IconButton(onClick = { navigate(Screen.Discover) }) {
                    Icon(Icons.Rounded.Explore, contentDescription = "Entdecken")
                }
                IconButton(onClick = { navigate(Screen.Stats) }) {
                    Icon(Icons.Rounded.BarChart, contentDescription = "Statistik")
                }
                IconButton(onClick = { navigate(Screen.Settings) }) {
                    Icon(Icons.Rounded.Settings, contentDescription = "Einstellungen")
                }
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = "Mehr")
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text("Dateien importieren") },
                        onClick = { menu = false; pickFiles.launch(arrayOf("audio/*", "application/zip")) },
                    )
                    DropdownMenuItem(
                        text = { Text("Ordner importieren") },
                        onClick = { menu = false; pickTree.launch(null) },
                    )
                    DropdownMenuItem(
                        text = { Text("Neu einlesen") },
                        onClick = { menu = false; ctx.scope.launch { ReloadLibrary(library)() } },
                    )
                    HorizontalDivider()
                    // One entry per LibrarySort value; the check mark marks the active one, and
                    // choosing one stores it in prefs, which re-sorts the list.
                    for (sort in LibrarySort.entries) DropdownMenuItem(
                        text = { Text(sort.title) },
                        onClick = { menu = false; prefs.librarySort = sort },
                        trailingIcon = { if (sort == prefs.librarySort) Icon(Icons.Rounded.Check, null) },
                    )
                    HorizontalDivider()
                    // Unlike the other items, this one leaves the menu open, so the checkbox
                    // visibly flips. The checkbox has no handler of its own, so the click goes to
                    // the whole item.
                    DropdownMenuItem(
                        text = { Text("Beendete anzeigen") },
                        onClick = { prefs.showFinished = !prefs.showFinished },
                        trailingIcon = { Checkbox(checked = prefs.showFinished, onCheckedChange = null) },
                    )
                }
            },
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // An import in progress shows its status above the list, even when the list is empty.
            library.importStatus?.let { Loading(it) }
            // With no open books, the screen shows either the loading indicator or an empty state
            // whose text says whether books are only hidden as finished.
            if (open.isEmpty()) {
                if (library.isLoading) Loading("Bibliothek wird eingelesen …")
                else EmptyState(
                    Icons.Rounded.Headphones, "Keine Hörbücher",
                    if (finished.isNotEmpty()) "Alle Hörbücher sind beendet. Über das Menü lassen sie sich anzeigen."
                    else "Importiere Dateien oder einen Ordner über das Menü oder finde etwas unter „Entdecken“.",
                )
            } else LazyColumn(Modifier.fillMaxSize(), state = lazyListState) {
                // Only the custom order is draggable, so only this branch lists shown and passes
                // reorderState. Both branches key items by book id, and Compose requires those
                // keys to be unique within the list.
                if (prefs.librarySort == LibrarySort.CUSTOM) {
                    items(
                        shown.size,
                        key = ItemKeyLookup({ it.id }, shown),
                        contentType = ItemContentTypeLookup(NullContentType, shown),
                    ) { i ->
                        ItemContent(shown, reorderState, open, progress, player, prefs, finished, navigate,
                            dragOrder, infoBook, bookToDelete)(this, i)
                    }
                } else {
                    items(
                        open.size,
                        key = PlainItemKeyLookup({ it.id }, open),
                        contentType = PlainItemContentTypeLookup(PlainNullContentType, open),
                    ) { i ->
                        ItemBookContent(open, progress, player, navigate, infoBook, bookToDelete)(this, i)
                    }
                }
            }
        }
    }

    // Dismissing the sheet resets infoBook, which removes it on the next recomposition.
    infoBook.value?.let { book -> InfoSheet(book) { infoBook.value = null } }

    // Progress is removed only when library.delete reports success. The dialog is closed before
    // cleanup starts in the app scope.
    bookToDelete.value?.let { book ->
        AlertDialog(
            onDismissRequest = { bookToDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    // Erst den Player vom Buch lösen, dann die Dateien löschen.
                    if (player.book?.id == book.id) player.close()
                    if (library.delete(book)) progress.remove(book.id)
                    bookToDelete.value = null
                    ctx.scope.launch { cleanUpLibrary(library) }
                }) { ConfirmButtonText() }
            },
            dismissButton = { TextButton(onClick = { bookToDelete.value = null }) { DismissButtonText() } },
            title = { Text("„${book.title}“ löschen?") },
            text = { Text("Die Dateien (${TimeFormat.bytes(library.sizeOf(book))}) und der Hörfortschritt werden entfernt.") },
        )
    }

    // library.error is destructured as a title and a message; both dismissing and OK clear it.
    library.error?.let { (title, message) ->
        AlertDialog(
            onDismissRequest = { library.error = null },
            confirmButton = { TextButton(onClick = { library.error = null }) { Text("OK") } },
            title = { Text(title) },
            text = { Text(message) },
        )
    }
}

/** Öffnet das Buch im Player, falls es nicht schon offen ist, und zeigt den Player. */
internal fun openBook(player: PlayerModel, navigate: (Screen) -> Unit, book: Book) {
    // Compares by id, so a book that is already loaded is not reopened, and the player screen is
    // shown in either case.
    if (player.book?.id != book.id) player.open(book)
    navigate(Screen.Player)
}

internal fun setInfoBook(state: MutableState<Book?>, book: Book) {
    state.value = book
}

internal fun setBookToDelete(state: MutableState<Book?>, book: Book) {
    state.value = book
}

/** Speichert die neue Reihenfolge; ausgeblendete beendete Bücher kommen dahinter. */
internal fun commitOrder(prefs: Prefs, finished: List<Book>, ids: List<String>) {
    // Example: ids [b, a] with hidden finished [c] store "b\na\nc", so hidden books keep a place
    // in the order. With showFinished on, finished is empty and only ids are stored.
    prefs.customOrder = (ids + finished.map { it.id }).joinToString("\n")
}
