package de.jaltazo.ohrwerk.player

/** Welches Ohr trägt die Spur? */
enum class Side { LEFT, RIGHT, BOTH }
