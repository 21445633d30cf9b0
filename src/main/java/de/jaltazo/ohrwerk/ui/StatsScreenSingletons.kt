/*
 * Holds fixed composable lambdas for the statistics screen: icons, German labels, lazy-list items
 * for the empty state, a section header and a spacer, and the texts of a reset confirmation. Being
 * object properties, each lambda is built once and the same instance is handed out on every
 * reference.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object StatsScreenSingletons {
    val moreVertIcon: @Composable () -> Unit = { Icon(Icons.Rounded.MoreVert, "Mehr") }
    val resetStatsText: @Composable () -> Unit = { Text("Statistik zurücksetzen") }
    /**
     * A null content description makes accessibility services skip this icon.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Delete,
            contentDescription = null,
        )
    }
    /**
     * The LazyItemScope receiver lets this lambda be passed straight in as a lazy list item's
     * content.
     */
    val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            icon = Icons.Rounded.BarChart,
            heading = "Noch nichts gehört",
            body = "Sobald du ein Hörbuch abspielst, erscheint hier, wann und wie lange du zugehört hast.",
        )
    }
    val sectionHeaderItem: @Composable LazyItemScope.() -> Unit = { SectionHeader("Pro Hörbuch") }
    val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
    /**
     * The RowScope receiver fits button content slots, and the error color marks deletion as
     * destructive.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Löschen", color = MaterialTheme.colorScheme.error)
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Abbrechen") }
    val confirmQuestionText: @Composable () -> Unit = { Text("Gesamte Hörstatistik löschen?") }
    val keepDataText: @Composable () -> Unit = { Text("Hörstände und Hörbücher bleiben erhalten.") }
}
