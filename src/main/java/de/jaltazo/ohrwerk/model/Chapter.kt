/*
 * One chapter with a start and an end on the book's timeline, and its length.
 */
package de.jaltazo.ohrwerk.model

data class Chapter(val id: Int, val title: String, val start: Double, val end: Double) {
    val duration: Double get() = end - start
}
