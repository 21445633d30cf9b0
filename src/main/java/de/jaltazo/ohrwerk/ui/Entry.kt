package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.ArchiveClient
import de.jaltazo.ohrwerk.discover.ArdClient
import de.jaltazo.ohrwerk.discover.HoerspielprojektClient

// Archiv-Treffer, ARD-Episode und Hoerspiel.projekt-Stuecke in EINEN mischbaren Typ
// packen, damit sie in einer Liste stehen.
internal sealed interface Entry {
    /**
     * Data classes, so two entries are equal when their wrapped values are equal. The remember
     * keys rely on this.
     */
    data class Archive(val result: ArchiveClient.Result) : Entry

    data class ArdEpisode(val episode: ArdClient.Episode) : Entry

    data class Play(val play: HoerspielprojektClient.Play) : Entry
}
