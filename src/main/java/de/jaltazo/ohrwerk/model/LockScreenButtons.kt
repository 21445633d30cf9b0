/*
 * Lists lock screen button choices, each with a German display title.
 */
package de.jaltazo.ohrwerk.model

enum class LockScreenButtons(val title: String) {
    SKIP("Springen"),
    CHAPTERS("Kapitel"),
}
