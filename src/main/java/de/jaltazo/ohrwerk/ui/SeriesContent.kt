/*
 * Shows one ARD series as an EntryRow marked "Reihe", whose remembered click hands navigate and
 * the series to DiscoverSeriesClick.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.jaltazo.ohrwerk.discover.ArdClient

@Composable
internal fun SeriesContent(
    item: ArdClient.Series,
    navigate: (Screen) -> Unit,
) {
    EntryRow(
        title = item.title,
        subtitle = item.station,
        meta = "Reihe",
        coverUrl = item.cover,
        onClick = remember(navigate, item) { DiscoverSeriesClick(navigate, item) },
    )
}
