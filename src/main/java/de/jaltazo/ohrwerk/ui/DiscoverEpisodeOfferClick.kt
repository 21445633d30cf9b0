/*
 * On each call it navigates to an Offer screen with the episode's title, station and cover, and no
 * playlist URL.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.ArdClient

/** Opens an episode's download offer. */
internal class DiscoverEpisodeOfferClick(
    private val navigate: (Screen) -> Unit,
    private val e: ArdClient.Episode,
) : () -> Unit
{
    override fun invoke() {
        navigate(
            Screen.Offer(title = e.title, station = e.station, coverUrl = e.cover, playlistUrl = null) {
                // Passed as a lambda, so the offer is not fetched at click time.
                ArdClient.offer(e)
            },
        )
    }
}
