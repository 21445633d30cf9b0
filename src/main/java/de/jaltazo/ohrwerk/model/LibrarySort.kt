package de.jaltazo.ohrwerk.model

/** Sortierung der Bibliothek: zuletzt gehört / Titel / eigene Reihenfolge. */
enum class LibrarySort(val title: String) {
    /**
     * CUSTOM keeps a user-defined order instead of sorting by recency or title.
     */
    RECENT("Zuletzt gehört"),
    TITLE("Titel"),
    CUSTOM("Eigene Reihenfolge"),
}
