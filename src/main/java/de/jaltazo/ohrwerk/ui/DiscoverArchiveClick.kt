package de.jaltazo.ohrwerk.ui

/** Opens the archive's detail screen. */
internal class DiscoverArchiveClick(
    private val navigate: (Screen) -> Unit,
    private val entry: Entry,
) : () -> Unit
{
    override fun invoke() {
        // entry must be Entry.Archive; any other Entry throws ClassCastException on tap.
        navigate(Screen.ArchiveDetail((entry as Entry.Archive).result))
    }
}
