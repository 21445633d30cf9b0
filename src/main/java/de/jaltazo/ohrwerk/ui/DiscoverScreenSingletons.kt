/*
 * Holds the discover screen's fixed slot contents as top-level composable lambdas: search hint and
 * icons, section headers, a spacer, a loading row and button labels. Each value is built once, so
 * callers pass the same lambda instance on every composition.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val searchHintText: @Composable () -> Unit = { Text("Titel, Autor, Stichwort") }
/**
 * The null content description makes accessibility services skip this icon as decorative.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Search, null) }
internal val clearSearchIcon: @Composable () -> Unit =
    { Icon(Icons.Rounded.Close, "Suche leeren") }
/**
 * The LazyItemScope receiver lets these be passed directly as lazy list item content.
 */
internal val downloadsHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader("Downloads") }
internal val seriesHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader("Reihen") }
/**
 * The RowScope receiver matches the content slot of Material 3 buttons.
 */
internal val retryButtonText: @Composable RowScope.() -> Unit = { Text("Erneut") }
/**
 * heightIn sets only a minimum, so the empty spacer is at least 24 dp tall.
 */
internal val headerSpacer: @Composable LazyItemScope.() -> Unit =
    { Spacer(Modifier.heightIn(min = 24.dp)) }
internal val refreshIcon: @Composable () -> Unit =
    { Icon(Icons.Rounded.Refresh, "Aktualisieren") }
internal val loadingItem: @Composable LazyItemScope.() -> Unit = { Loading("Lade Folgen …") }
internal val sourceButtonText: @Composable RowScope.() -> Unit = { Text("Zur Quelle") }
internal val retryIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Refresh, "Erneut versuchen") }
internal val cancelIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "Abbrechen") }
