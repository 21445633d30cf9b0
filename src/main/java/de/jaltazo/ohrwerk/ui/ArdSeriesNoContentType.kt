/*
 * A content-type function that returns null for every item.
 */
package de.jaltazo.ohrwerk.ui

val ArdSeriesNoContentType: (Any?) -> Nothing? = { null }
