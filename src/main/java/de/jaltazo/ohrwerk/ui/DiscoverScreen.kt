/*
 * Builds the discover screens: a search over the chosen source with running downloads above the
 * results, a listing of one ARD series, and an offer page used for ARD series and archive.org
 * entries. Each screen loads in a LaunchedEffect keyed on its inputs plus an attempt counter and
 * keeps the result and the error in remembered state. Each shows the error first, then loading,
 * then the content; retry buttons only increase attempt, which runs the effect again. Series and
 * offers are opened through navigate with Screen values. OfferScreen starts downloads and shows
 * their progress through the application's downloader.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import de.jaltazo.ohrwerk.discover.ArchiveClient
import de.jaltazo.ohrwerk.discover.ArdClient
import de.jaltazo.ohrwerk.discover.DownloadOffer
import de.jaltazo.ohrwerk.discover.HoerspielprojektClient
import de.jaltazo.ohrwerk.model.DiscoverSource
import de.jaltazo.ohrwerk.model.TimeFormat
import java.io.IOException
import kotlinx.coroutines.delay

/** Entdecken: Quelle wählen, suchen, Treffer öffnen; darüber die laufenden Downloads. */
@Composable
fun DiscoverScreen(navigate: (Screen) -> Unit, back: () -> Unit) {
    val ctx = app()
    val prefs = ctx.prefs
    // source and the filter prefs serve as effect keys below, so when a recomposition sees a new
    // value the search starts again.
    val source = prefs.discoverSource
    val jobs = ctx.downloader.jobs
    // The search text survives configuration changes; results are only remembered and are fetched
    // again.
    var text by rememberSaveable { mutableStateOf("") }
    var attempt by remember { mutableIntStateOf(0) }
    // Reihen (nur ARD) und Treffer; null, solange gesucht wird.
    var result by remember { mutableStateOf<Pair<List<ArdClient.Series>, List<Entry>>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Die Hoerspielprojekt-Liste wird einmal geholt und dann nur noch lokal durchsucht.
    var plays by remember { mutableStateOf<List<HoerspielprojektClient.Play>?>(null) }

    // A change of any key cancels the running search, also during the delay, so only the text that
    // stays unchanged for 300 ms is searched.
    LaunchedEffect(source, text, prefs.germanOnly, prefs.onlyRadioPlays, attempt) {
        // Clearing result first makes the list show the loading row for every new search.
        result = null
        error = null
        delay(300) // erst suchen, wenn das Tippen kurz ruht
        try {
            result = when (source) {
                DiscoverSource.ARD -> ArdClient.search(text, prefs.onlyRadioPlays)
                    .let { it.series to it.episodes.map(Entry::ArdEpisode) }
                // The empty series list gives the sources other than ARD the same pair shape as
                // ARD.
                DiscoverSource.HOERSPIELPROJEKT -> emptyList<ArdClient.Series>() to HoerspielprojektClient
                    .search(text, plays ?: HoerspielprojektClient.all().also { plays = it }).map(Entry::Play)
                // valueOf relies on ArchiveClient.Source having constants named exactly like
                // LIBRIVOX and OLD_TIME_RADIO.
                DiscoverSource.LIBRIVOX, DiscoverSource.OLD_TIME_RADIO -> emptyList<ArdClient.Series>() to ArchiveClient
                    .search(text, ArchiveClient.Source.valueOf(source.name), prefs.germanOnly).map(Entry::Archive)
            }
        } catch (e: IOException) {
            // Only an IOException becomes an error message, with a generic text when the exception
            // carries none.
            error = e.message ?: "Suche fehlgeschlagen."
        }
    }

    Scaffold(topBar = {
        BackBar("Entdecken", back) { IconButton(onClick = { attempt++ }, content = refreshIcon) }
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            item {
                // A new source is written to prefs and then restarts the search through the effect
                // keys.
                ChoiceRow("Quelle", source, DiscoverSource.entries, { it.title },
                    onChange = { prefs.discoverSource = it })
                Footer(source.footer)
                // The clear button appears only while there is text.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = searchHintText,
                    leadingIcon = searchIcon,
                    trailingIcon = if (text.isEmpty()) null else {
                        { IconButton(onClick = { text = "" }, content = clearSearchIcon) }
                    },
                    singleLine = true,
                )
                // Each source shows only the filter its search uses; Hoerspielprojekt has none.
                when (source) {
                    DiscoverSource.ARD -> SwitchRow("Nur Hörspiele", prefs.onlyRadioPlays,
                        onChange = { prefs.onlyRadioPlays = it })
                    DiscoverSource.LIBRIVOX, DiscoverSource.OLD_TIME_RADIO -> SwitchRow("Nur deutschsprachige Titel",
                        prefs.germanOnly, onChange = { prefs.germanOnly = it })
                    DiscoverSource.HOERSPIELPROJEKT -> {}
                }
            }
            // Downloads appear above the results only while jobs exist, and each is keyed by its
            // job id.
            if (jobs.isNotEmpty()) {
                item(content = headerSpacer)
                item(content = downloadsHeader)
                items(jobs.size, key = DownloadItemKey({ it.id }, jobs), contentType = DownloadItemContentType(DiscoverScreenNoContentType, jobs)) {
                    DownloadContent(jobs[it])
                }
            }
            val failed = error
            val found = result
            // The order matters: an error hides everything else, and a null result means the
            // search is still running.
            when {
                failed != null -> item { ErrorMessage(failed) { attempt++ } }
                found == null -> item { Loading("Suche …") }
                found.first.isEmpty() && found.second.isEmpty() ->
                    item { EmptyState(Icons.Rounded.SearchOff, "Nichts gefunden", "Versuch es mit einem anderen Stichwort.") }
                else -> {
                    val (series, entries) = found
                    // Only ARD gives series; they come before the episodes, with headers around
                    // them.
                    if (series.isNotEmpty()) {
                        item(content = headerSpacer)
                        item(content = seriesHeader)
                        items(series.size, key = SeriesItemKey({ it.id }, series), contentType = SeriesItemContentType(SeriesNullContentType, series)) {
                            SeriesContent(series[it], navigate)
                        }
                        item(content = headerSpacer)
                    }
                    // Entries are keyed by toString, so two entries of one result must not print
                    // alike.
                    items(entries.size, key = DiscoverScreenItemKey({ it.toString() }, entries),
                        contentType = EntryItemContentType(EntryNullContentType, entries)) { i ->
                        EntryContent(entries[i], navigate)
                    }
                }
            }
        }
    }
}

/** Die Folgen einer ARD-Reihe; oben das Angebot für die ganze Reihe. */
@Composable
fun ArdSeriesScreen(series: ArdClient.Series, navigate: (Screen) -> Unit, back: () -> Unit) {
    // The details and the error reset when another series is shown; attempt does not, because it
    // only has to change to run the effect again.
    var details by remember(series) { mutableStateOf<ArdClient.SeriesDetails?>(null) }
    var error by remember(series) { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(series, attempt) {
        // A retry clears the error but keeps details that were already loaded.
        error = null
        try {
            details = ArdClient.details(series)
        } catch (e: IOException) {
            error = e.message ?: "Laden fehlgeschlagen."
        }
    }
    Scaffold(topBar = { BackBar(series.title, back) }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            val d = details
            val failed = error
            item {
                Heading(series.title, series.station, series.cover)
                d?.summary?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
                if (d != null && d.episodes.isNotEmpty()) {
                    // The button appears once details with at least one episode are loaded; the
                    // offer itself is resolved later, from all episodes.
                    Button(
                        onClick = {
                            navigate(Screen.Offer(series.title, series.station, series.cover, null) {
                                ArdClient.offer(d, d.episodes)
                            })
                        },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    ) { Text("Ganze Reihe laden (${d.episodes.size} ${if (d.episodes.size == 1) "Folge" else "Folgen"})") }
                }
            }
            when {
                failed != null -> item { ErrorMessage(failed) { attempt++ } }
                // Until the details arrive only the heading, built from the series value, and the
                // loading row are shown.
                d == null -> item(content = loadingItem)
                else -> items(d.episodes.size, key = ArdSeriesItemKey({ it.id }, d.episodes),
                    contentType = ArdSeriesItemType(ArdSeriesNoContentType, d.episodes)) { index ->
                    ArdSeriesItemContent(d.episodes, navigate)(this, index, currentComposer, 0)
                }
            }
        }
    }
}

/** Ein archive.org-Eintrag: das Angebot in der eingestellten Download-Qualität. */
@Composable
fun ArchiveDetailScreen(result: ArchiveClient.Result, back: () -> Unit) {
    val quality = app().prefs.downloadQuality
    // Keyed on result and quality, so a new quality creates a new Offer and OfferScreen loads
    // again with it.
    val screen = remember(result, quality) {
        // playlistUrl points to the entry's archive.org details page.
        Screen.Offer(result.title, result.creator, result.coverUrl, "https://archive.org/details/${result.id}") {
            ArchiveClient.offer(result.id, quality)
        }
    }
    OfferScreen(screen, back)
}

/** Ein Download-Angebot: Angaben, „Herunterladen“ und danach der Fortschritt. */
@Composable
fun OfferScreen(screen: Screen.Offer, back: () -> Unit) {
    val downloader = app().downloader
    val uriHandler = LocalUriHandler.current
    var offer by remember(screen) { mutableStateOf<DownloadOffer?>(null) }
    var error by remember(screen) { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // Loads again whenever screen or attempt changes; a retry clears only the error.
    LaunchedEffect(screen, attempt) {
        error = null
        try {
            offer = screen.resolve()
        } catch (e: IOException) {
            error = e.message ?: "Laden fehlgeschlagen."
        }
    }
    Scaffold(topBar = { BackBar(screen.title, back) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            val o = offer
            val failed = error
            // Until the offer arrives, the heading uses the values carried by screen.
            Heading(o?.title ?: screen.title, o?.author ?: screen.station, o?.coverUrl ?: screen.coverUrl)
            when {
                failed != null -> ErrorMessage(failed) { attempt++ }
                o == null -> Loading("Lade Angebot …")
                else -> {
                    o.duration?.let { LabeledValue("Dauer", it) }
                    // The byte size is shown as detail only when it is above 0.
                    LabeledValue("Dateien", "${o.audioCount} ${if (o.audioCount == 1) "Audiodatei" else "Audiodateien"}",
                        o.bytes.takeIf { it > 0 }?.let(TimeFormat::bytes))
                    o.license?.let { LabeledValue("Lizenz", it) }
                    // A job with the offer's key takes the button's place, so a running download
                    // cannot be started a second time from here.
                    val job = downloader.job(o.key)
                    if (job != null) DownloadRow(job)
                    else Button(onClick = { downloader.start(o) }, Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("Herunterladen")
                    }
                    o.description?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
                }
            }
            // The source link appears whenever the screen has a URL, even while loading or after
            // an error.
            screen.playlistUrl?.let { url ->
                OutlinedButton(onClick = { uriHandler.openUri(url) }, Modifier.padding(16.dp), content = sourceButtonText)
            }
        }
    }
}

@Composable
private fun Heading(title: String, subtitle: String?, coverUrl: String?) {
    Row(Modifier.padding(16.dp)) {
        CoverUrl(coverUrl, Modifier.size(112.dp))
        Column(Modifier.padding(start = 16.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

@Composable
private fun ErrorMessage(message: String, retry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = retry, content = retryButtonText)
    }
}
