package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.ArchiveClient
import de.jaltazo.ohrwerk.discover.ArdClient
import de.jaltazo.ohrwerk.discover.DownloadOffer

/** The app's screens. */
sealed interface Screen {
    data object Player : Screen
    data object Library : Screen
    data object Discover : Screen
    data object Settings : Screen
    data object Stats : Screen
    data object Storage : Screen
    data class ArdSeries(val series: ArdClient.Series) : Screen
    /**
     * Equality compares resolve by reference, so two Offer screens with the same texts differ unless
     * they share the same lambda instance.
     */
    data class Offer(
        val title: String,
        val station: String?,
        val coverUrl: String?,
        val playlistUrl: String?,
        val resolve: suspend () -> DownloadOffer,
    ) : Screen

    data class ArchiveDetail(val result: ArchiveClient.Result) : Screen
}
