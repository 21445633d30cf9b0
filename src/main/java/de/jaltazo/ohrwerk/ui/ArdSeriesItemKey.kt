/*
 * Maps a list index to the key computed for that episode.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.ArdClient

class ArdSeriesItemKey(
    private val key: (ArdClient.Episode) -> Any,
    private val items: List<ArdClient.Episode>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
