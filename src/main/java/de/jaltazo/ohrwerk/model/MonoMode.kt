/*
 * Lists mono or stereo output choices, each with a German display title.
 */
package de.jaltazo.ohrwerk.model

enum class MonoMode(val title: String) {
    AUTOMATIC("Automatisch"),
    STEREO("Immer Stereo"),
    MONO("Immer Mono"),
}
