/*
 * Maps each kind of Entry onto a single EntryRow, choosing title, subtitle, meta and cover per
 * kind, and gives each row a click handler that is remembered per navigate and item, so it is
 * rebuilt only when either changes.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.jaltazo.ohrwerk.discover.HoerspielprojektClient
import de.jaltazo.ohrwerk.model.TimeFormat

@Composable
internal fun EntryContent(
    item: Entry,
    navigate: (Screen) -> Unit,
) {
    when (item) {
        is Entry.Archive -> EntryRow(
            title = item.result.title,
            subtitle = item.result.creator,
            meta = item.result.runtime,
            coverUrl = item.result.coverUrl,
            onClick = remember(navigate, item) { DiscoverArchiveClick(navigate, item) },
        )

        is Entry.ArdEpisode -> {
            val episode = item.episode
            // Only the non-null parts of series and station are joined, so both present gives
            // "Series · Station" and a missing series gives just the station.
            EntryRow(
                title = episode.title,
                subtitle = listOfNotNull(episode.series, episode.station).joinToString(" · "),
                meta = TimeFormat.long(episode.duration),
                coverUrl = episode.cover,
                onClick = remember(navigate, episode) { DiscoverEpisodeOfferClick(navigate, episode) },
            )
        }

        is Entry.Play -> {
            val play = item.play
            // The subtitle shows a part count only for multi-part plays, so three parts gives "3
            // Teile". Meta is left out when seconds is zero or less.
            EntryRow(
                title = play.title,
                subtitle = if (play.parts.size > 1) "${play.parts.size} Teile" else null,
                meta = if (play.seconds > 0.0) TimeFormat.long(play.seconds) else null,
                coverUrl = HoerspielprojektClient.coverUrl,
                onClick = remember(navigate, play) { DiscoverHoerspielprojektClick(navigate, play) },
            )
        }
    }
}
