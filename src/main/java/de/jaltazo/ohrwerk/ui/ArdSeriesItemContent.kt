/*
 * Renders one row of a lazy list of ARD episodes. The list hands this class an index, and the
 * class looks up the episode at that position and draws it. Tapping the row navigates to an Offer
 * screen whose offer lookup is wrapped in a lambda. It follows Compose's change-tracking protocol,
 * so a recomposition that reports no change can skip the row.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jaltazo.ohrwerk.discover.ArdClient
import de.jaltazo.ohrwerk.model.TimeFormat
import java.time.Instant
import java.time.ZoneId

/**
 * One episode row of an ARD series: the title (at most two lines) above its date and duration.
 * Tapping the row opens the episode's download offer.
 */
class ArdSeriesItemContent(
    private val items: List<ArdClient.Episode>,
    private val navigate: (Screen) -> Unit,
) : @Composable
    (
    LazyItemScope,
    Int,
    Composer?,
    Int,
    ) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer?,
        changed: Int,
    ) {
        // Bits of changed record which arguments are known to differ; the uncertain ones are
        // settled below by asking the composer.
        var dirty = changed
        // A null composer makes this cast throw.
        composer as Composer
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The scope's state lives under mask 6: 4 means changed, 2 means the same.
        if (dirty and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The index's state lives under mask 0x30: 0x20 means changed, 0x10 means the same.
        if (dirty and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Masked by 0x93, only the pattern 0x92 counts as no change, and in that case the composer
        // may skip the body.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // An index past the end of items throws IndexOutOfBoundsException.
            val e = items[index]
            // This group must be closed by the endReplaceGroup call below, with nothing returning
            // early in between.
            composer.startReplaceGroup(117446767)
            sourceInformation(composer, "CN(e)*271@14395L136,271@14354L676:DiscoverScreen.kt#kgwhze")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Only the lambda is handed over, so ArdClient.offer is not called at tap
                        // time; playlistUrl stays null for ARD episodes.
                        navigate(
                            Screen.Offer(
                                title = e.title,
                                station = e.station,
                                coverUrl = e.cover,
                                playlistUrl = null,
                            ) { ArdClient.offer(e) },
                        )
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    text = e.title,
                    maxLines = 2,
                )
                // The parts are joined with a middle dot. A null published date is dropped, so the
                // line shows only the duration instead of date · duration.
                val meta = listOfNotNull(
                    e.published?.let {
                        // Epoch milliseconds are turned into a date in the device's default time
                        // zone, so the same episode can show a different day in another zone.
                        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                            .format(episodeDate)
                    },
                    TimeFormat.long(e.duration),
                ).joinToString(" · ")
                Text(
                    text = meta,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the row's previous output is kept.
            composer.skipToGroupEnd()
        }
    }
}
