/*
 * Hosts every screen in one activity, with a NavigationModel stack whose top entry decides which
 * composable is drawn. navigate pushes and back pops, and back leaves the app once only one screen
 * remains. On a fresh start the activity reloads the library and reopens the last book. A
 * notification intent, at start or later through onNewIntent, pushes the player unless it is
 * already on top. Each stack depth keeps its own saveable UI state, and that state is dropped when
 * the depth is left.
 */
package de.jaltazo.ohrwerk.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.discover.Http
import kotlinx.coroutines.launch

/** Die einzige Activity: zeigt den obersten Bildschirm des Navigationsstapels. */
class MainActivity : ComponentActivity() {

    /**
     * Held in a ViewModel, so the stack survives configuration changes such as rotation.
     */
    private val navigation: NavigationModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as OhrwerkApp
        // Cover laden über denselben Client wie alle anderen Anfragen.
        SingletonImageLoader.setSafe { context ->
            ImageLoader.Builder(context).components { add(OkHttpNetworkFetcherFactory(callFactory = { Http.client })) }.build()
        }
        // Skipped when the activity is recreated from saved state, so a rotation neither reloads
        // the library nor pushes the player again.
        if (savedInstanceState == null) {
            openPlayer(intent)
            // Einmal beim Start einlesen, dann das zuletzt gehörte Buch pausiert wieder öffnen.
            app.scope.launch {
                app.library.reload()
                // The lookup runs after reload so books is filled. The player.book check keeps a
                // book opened in the meantime from being replaced.
                val last = app.library.books.firstOrNull { it.id == app.progress.lastBookId }
                if (last != null && app.player.book == null) app.player.open(last)
            }
        }
        setContent {
            OhrwerkTheme(app.prefs.appearance) {
                // Enabled only above the first screen; there, system back falls through to the
                // default behaviour.
                BackHandler(navigation.stack.size > 1) { back() }
                // back never pops the last entry, so the stack stays non-empty.
                val screen = navigation.stack.last()
                // Jeder Eintrag des Stapels behält seinen Zustand (Suchtext, Listenposition), bis Zurück ihn entfernt.
                val states = rememberSaveableStateHolder()
                val depth = navigation.stack.size
                // States are keyed by depth. When the depth drops, for example from 3 to 2, the
                // state saved for depth 3 is removed, so the next screen pushed to depth 3 starts
                // fresh. back pops one entry at a time, so clearing depth + 1 is enough.
                LaunchedEffect(depth) { states.removeState(depth + 1) }
                states.SaveableStateProvider(depth) {
                    when (screen) {
                        Screen.Library -> LibraryScreen(::navigate)
                        Screen.Player -> PlayerScreen(::back)
                        Screen.Discover -> DiscoverScreen(::navigate, ::back)
                        Screen.Settings -> SettingsScreen(::navigate, ::back)
                        Screen.Stats -> StatsScreen(::back)
                        Screen.Storage -> StorageScreen(::back)
                        is Screen.ArdSeries -> ArdSeriesScreen(screen.series, ::navigate, ::back)
                        is Screen.Offer -> OfferScreen(screen, ::back)
                        is Screen.ArchiveDetail -> ArchiveDetailScreen(screen.result, ::back)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles an intent arriving while the activity already exists, with the same check as at
        // start.
        openPlayer(intent)
    }

    /** Die Benachrichtigung öffnet den Player. */
    private fun openPlayer(intent: Intent?) {
        // Requires the openPlayer extra to be true, and a missing intent counts as false. Checking
        // the top entry avoids stacking a second player screen.
        if (intent?.getBooleanExtra("openPlayer", false) == true && navigation.stack.last() != Screen.Player) {
            navigation.stack += Screen.Player
        }
    }

    fun navigate(screen: Screen) {
        // Pushes without checking for duplicates, so the same screen can appear more than once in
        // the stack.
        navigation.stack += screen
    }

    /** Zurück zum vorigen Bildschirm; von der Bibliothek aus verlässt Zurück die App. */
    fun back() {
        if (navigation.stack.size > 1) navigation.stack.removeAt(navigation.stack.lastIndex) else finish()
    }
}
