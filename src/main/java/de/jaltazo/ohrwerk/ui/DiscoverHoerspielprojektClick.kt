/*
 * Navigates to an Offer screen with a fixed station label, the client's cover, and an archive.org
 * details URL built from the client's identifier. The offer for the play is resolved through a
 * lambda.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.HoerspielprojektClient

internal class DiscoverHoerspielprojektClick(
    private val navigate: (Screen) -> Unit,
    private val p: HoerspielprojektClient.Play,
) : () -> Unit
{
    override fun invoke() {
        navigate(
            Screen.Offer(
                title = p.title,
                station = "Hoerspielprojekt.de",
                coverUrl = HoerspielprojektClient.coverUrl,
                playlistUrl = "https://archive.org/details/${HoerspielprojektClient.IDENTIFIER}",
                resolve = { HoerspielprojektClient.offer(p) },
            ),
        )
    }
}
