package de.jaltazo.ohrwerk.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Empty semantics block of a book row; the row is merged via `mergeDescendants = true` at the call site. */
internal val BookRowSemantics: SemanticsPropertyReceiver.() -> Unit = {}
