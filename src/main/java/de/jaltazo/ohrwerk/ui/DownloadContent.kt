/*
 * Renders one download job by passing it straight to DownloadRow.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.runtime.Composable
import de.jaltazo.ohrwerk.discover.DownloadJob

@Composable
internal fun DownloadContent(
    item: DownloadJob,
) {
    DownloadRow(item)
}
