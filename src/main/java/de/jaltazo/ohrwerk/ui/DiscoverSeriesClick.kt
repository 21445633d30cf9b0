package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.ArdClient

/** Tapping a series opens its episode list. */
internal class DiscoverSeriesClick(
    private val navigate: (Screen) -> Unit,
    private val s: ArdClient.Series,
) : () -> Unit
{
    override fun invoke() {
        // The whole series object goes to the episode list screen.
        navigate(Screen.ArdSeries(s))
    }
}
