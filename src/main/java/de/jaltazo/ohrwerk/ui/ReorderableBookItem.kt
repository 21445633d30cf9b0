/*
 * Draws one row of the reorderable list of open books through a Compose composer. It looks up the
 * book's position, its progress and whether the player holds it, then gives BookRow a drag handle,
 * move actions and callbacks. Each callback object (DragOrderCommit, BookMoveActions, OpenBook,
 * SetInfoBook, SetBookToDelete) is kept in a remembered composer slot and rebuilt only when one of
 * its keys changes, so recompositions reuse the same instance. Remembered slots are read by
 * position, so these blocks must run in the same order on every pass.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.Prefs
import de.jaltazo.ohrwerk.model.ProgressStore
import de.jaltazo.ohrwerk.player.PlayerModel
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class ReorderableBookItem(
    private val open: List<Book>,
    private val book: Book,
    private val progress: ProgressStore,
    private val player: PlayerModel,
    private val prefs: Prefs,
    private val finished: List<Book>,
    private val navigate: (Screen) -> Unit,
    private val dragOrder: MutableState<List<String>?>,
    private val infoBook: MutableState<Book?>,
    private val bookToDelete: MutableState<Book?>,
) : (ReorderableCollectionItemScope, Boolean, Composer, Int) -> Unit {
    override fun invoke(
        reorderableItem: ReorderableCollectionItemScope,
        dragging: Boolean,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "CN(dragging)230@11890L154,233@12056L847,244@12947L18,245@13008L19,246@13072L23,228@11684L1442:LibraryScreen.kt#kgwhze",
        )
        // dirty starts from the caller's bits. Where a parameter's two bits are unset, the
        // composer is asked instead. With changed = 0, a new reorderableItem and an unchanged
        // dragging value, dirty becomes 4 or 16 = 20.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(reorderableItem)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(dragging)) 32 else 16
        }
        // shouldExecute gets false only when dirty and 147 equals 146. With changed = 0 and both
        // values unchanged, dirty is 18, and 18 and 147 = 18, so the body still runs. On a skip,
        // skipToGroupEnd keeps the earlier output and returns before any remembered slot is read.
        if (!composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        // Trace events are emitted only while a trace is in progress. The end call at the bottom
        // is guarded the same way, so start and end stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                2133946636,
                dirty,
                -1,
                "de.jaltazo.ohrwerk.ui.LibraryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LibraryScreen.kt:227)",
            )
        }
        // index is a key of the BookMoveActions block, so moving a book rebuilds its accessibility
        // actions.
        val index = open.indexOf(book)
        val bookProgress = progress.progress(book.id)
        val isCurrent = player.book?.id == book.id
        // longPressDraggableHandle is only reachable inside ReorderableCollectionItemScope, which
        // is why the with block is needed. The drag begins on a long press, and when it stops the
        // handle runs the remembered DragOrderCommit.
        val dragHandle = with(reorderableItem) {
            Modifier.longPressDraggableHandle(
                onDragStopped = run {
                    sourceInformationMarkerStart(
                        composer,
                        2023326982,
                        "CC(remember):LibraryScreen.kt#9igjgp",
                    )
                    // Keyed on finished, so a commit appends the finished books hidden now.
                    val invalid = composer.changedInstance(finished)
                    var itRemember = composer.rememberedValue()
                    // rememberedValue returns Composer.Companion.Empty on the first pass. The
                    // object is therefore created and stored then, and again whenever invalid is
                    // true.
                    if (invalid || itRemember === Composer.Companion.Empty) {
                        itRemember = DragOrderCommit(dragOrder, prefs, finished)
                        composer.updateRememberedValue(itRemember)
                    }
                    val result = itRemember
                    sourceInformationMarkerEnd(composer)
                    result as Function0<Unit>
                },
            )
        }
        // mergeDescendants is false, so the row keeps its own semantics node. The block sets the
        // move actions on that node.
        val rowModifier = dragHandle.semantics(false, run {
            sourceInformationMarkerStart(
                composer,
                2023332987,
                "CC(remember):LibraryScreen.kt#9igjgp",
            )
            // The keys are joined with the non-short-circuit or, so every changed call runs and
            // records its key on each pass, even after an earlier one returned true.
            // Short-circuiting would skip later key slots and put the slot positions out of step.
            val invalid = composer.changed(index) or
                composer.changedInstance(prefs) or
                composer.changedInstance(finished) or
                composer.changedInstance(open)
            var itRemember = composer.rememberedValue()
            if (invalid || itRemember === Composer.Companion.Empty) {
                itRemember = BookMoveActions(index, open, prefs, finished)
                composer.updateRememberedValue(itRemember)
            }
            val result = itRemember
            sourceInformationMarkerEnd(composer)
            result as Function1<SemanticsPropertyReceiver, Unit>
        })
        // BookRow's changed argument carries only the bits from the dragging check. For example,
        // 32 shl 6 = 2048 survives the 7168 mask, while the reorderableItem bits, 4 shl 6 = 256,
        // fall outside it.
        BookRow(
            book = book,
            progress = bookProgress,
            isCurrent = isCurrent,
            isDragging = dragging,
            modifier = rowModifier,
            onClick = run {
                sourceInformationMarkerStart(
                    composer,
                    2023360670,
                    "CC(remember):LibraryScreen.kt#9igjgp",
                )
                // player and book are compared by identity through changedInstance, while navigate
                // goes through changed. These are the three values that OpenBook holds.
                val invalid = composer.changedInstance(player) or
                    composer.changed(navigate) or
                    composer.changedInstance(book)
                var itRemember = composer.rememberedValue()
                if (invalid || itRemember === Composer.Companion.Empty) {
                    itRemember = OpenBook(book, player, navigate)
                    composer.updateRememberedValue(itRemember)
                }
                val result = itRemember
                sourceInformationMarkerEnd(composer)
                result as Function0<Unit>
            },
            onInfo = run {
                sourceInformationMarkerStart(
                    composer,
                    2023362623,
                    "CC(remember):LibraryScreen.kt#9igjgp",
                )
                // Keyed on book alone. Because changedInstance compares by identity, a new Book
                // instance rebuilds SetInfoBook even when its id is the same.
                val invalid = composer.changedInstance(book)
                var itRemember = composer.rememberedValue()
                if (invalid || itRemember === Composer.Companion.Empty) {
                    itRemember = SetInfoBook(book, infoBook)
                    composer.updateRememberedValue(itRemember)
                }
                val result = itRemember
                sourceInformationMarkerEnd(composer)
                result as Function0<Unit>
            },
            onDelete = run {
                sourceInformationMarkerStart(
                    composer,
                    2023364675,
                    "CC(remember):LibraryScreen.kt#9igjgp",
                )
                val invalid = composer.changedInstance(book)
                var itRemember = composer.rememberedValue()
                if (invalid || itRemember === Composer.Companion.Empty) {
                    itRemember = SetBookToDelete(book, bookToDelete)
                    composer.updateRememberedValue(itRemember)
                }
                val result = itRemember
                sourceInformationMarkerEnd(composer)
                result as Function0<Unit>
            },
            composer = composer,
            changed = dirty shl 6 and 7168,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
