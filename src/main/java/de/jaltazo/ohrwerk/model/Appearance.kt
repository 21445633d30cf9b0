package de.jaltazo.ohrwerk.model

/** Erscheinungsbild: folgt dem System oder ist fest hell/dunkel. */
enum class Appearance(val title: String) {
    /**
     * SYSTEM follows the device setting; LIGHT and DARK override it.
     */
    SYSTEM("Wie System"),
    LIGHT("Hell"),
    DARK("Dunkel"),
}
