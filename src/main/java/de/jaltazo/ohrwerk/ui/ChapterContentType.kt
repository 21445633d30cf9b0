package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.model.Chapter

internal class ChapterContentType(
    private val items: List<Chapter>
) : (Int) -> Any? {
    // Items share no content type; the item is still read.
    override operator fun invoke(i: Int): Any? {
        // Indexing throws for an out-of-range i, as ChapterKey does.
        items[i]
        return null
    }
}
