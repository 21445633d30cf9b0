/*
 * Renders one row of a chapter list as a composable, called with a lazy item scope and an index
 * into items. Clicking the row seeks the player to the chapter start, starts playback if it is
 * paused, and then calls dismiss. The row whose index equals current is highlighted by a tinted
 * icon, a semibold title and a spoken state description. Other chapters that end at or before the
 * player's current time get a muted title colour.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jaltazo.ohrwerk.model.Chapter
import de.jaltazo.ohrwerk.model.TimeFormat
import de.jaltazo.ohrwerk.player.PlayerModel

internal class ChapterItem(
    private val items: List<Chapter>,
    private val current: Int?,
    private val player: PlayerModel,
    private val dismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this lookup throws.
        val chapter = items[i]
        // current is nullable, so when it is null no row counts as current.
        val isCurrent = i == current
        val itemModifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Seeking before play makes playback start at the chapter start instead of the old
                // position; dismiss runs only after both.
                player.seek(chapter.start)
                if (!player.isPlaying) player.play()
                dismiss()
            }
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) {
                // mergeDescendants lets the row be read as one node with its texts; only the
                // current row gets a state description.
                if (isCurrent) stateDescription = "Aktuelles Kapitel"
            }
        Row(
            itemModifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A transparent tint keeps the icon's 22dp slot on every row, so all titles stay
            // aligned.
            Icon(
                Icons.AutoMirrored.Rounded.VolumeUp,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (isCurrent)
                    MaterialTheme.colorScheme.primary
                else Color.Transparent
            )
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives the title column the remaining width and pushes the duration text
            // to the right edge.
            Column(Modifier.weight(1f)) {
                // For example, a chapter ending at 120 with the current time at 150 counts as
                // played and is muted; the current chapter is never muted.
                Text(
                    chapter.title,
                    fontWeight = if (isCurrent) FontWeight.SemiBold
                    else FontWeight.Normal,
                    color =
                        if (chapter.end <= player.currentTime && !isCurrent) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        }
                )
                Text(
                    TimeFormat.clock(chapter.start),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                TimeFormat.clock(chapter.duration),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
