/*
 * Keeps the navigation callback and entry, and on each call navigates with the entry's result.
 */
package de.jaltazo.ohrwerk.ui

/** Opens the archive's detail screen. */
internal class DiscoverArchiveClick(
    private val navigate: (Screen) -> Unit,
    private val entry: Entry.Archive,
) : () -> Unit
{
    override fun invoke() {
        navigate(Screen.ArchiveDetail(entry.result))
    }
}
