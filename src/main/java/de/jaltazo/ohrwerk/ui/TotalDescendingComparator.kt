package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.model.ListeningLog

/** Orders book IDs by total listening time, longest first. */
internal class TotalDescendingComparator(private val log: ListeningLog) : Comparator<String> {
    /**
     * Arguments are swapped so larger totals sort first; equal totals give 0.
     */
    override fun compare(a: String, b: String): Int = compareValues(log.total(b), log.total(a))
}
