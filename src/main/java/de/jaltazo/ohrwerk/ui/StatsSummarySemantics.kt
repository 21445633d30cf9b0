package de.jaltazo.ohrwerk.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Empty semantics block passed to `Modifier.semantics`. */
internal val StatsSummarySemantics: SemanticsPropertyReceiver.() -> Unit = {}
