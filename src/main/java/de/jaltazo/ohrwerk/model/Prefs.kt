package de.jaltazo.ohrwerk.model

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * All user settings, backed by a single SharedPreferences file.
 *
 * Each property is *Compose-backed*: reads go through a [androidx.compose.runtime.MutableState],
 * so changing a setting immediately recomposes whatever is reading it. Writes are persisted
 * asynchronously via `apply()`.
 */
class Prefs(context: Context) {

    /**
     * Declared before the delegated properties because each delegate reads this store while the
     * object is being constructed.
     */
    private val store: SharedPreferences =
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    // ---- Playback -------------------------------------------------------------------

    /** Seconds skipped backwards. */
    var skipBack: Int by int("skipBackSeconds", 15)

    /** Seconds skipped forwards. */
    var skipForward: Int by int("skipForwardSeconds", 30)

    /** Seconds rewound after a pause. */
    var rewindAfterPause: Int by int("rewindAfterPauseSeconds", 5)

    /** Default playback rate. */
    var defaultRate: Float by float("defaultRate", 1.0f)

    /**
     * Enums are stored by constant name, so renaming a constant resets the saved choice to the
     * fallback.
     */
    var monoMode: MonoMode by enum("monoMode", MonoMode.AUTOMATIC)

    // ---- Lock screen & sleep --------------------------------------------------------

    /** What the lock-screen buttons map to. */
    var lockScreenButtons: LockScreenButtons by enum("lockScreenButtons", LockScreenButtons.SKIP)

    /** Fade the volume out when the sleep timer fires. */
    var sleepFade: Boolean by bool("sleepFadeOut", true)

    // ---- Downloads ------------------------------------------------------------------

    var downloadQuality: DownloadQuality by enum("downloadQuality", DownloadQuality.COMPACT)

    // ---- Appearance -----------------------------------------------------------------

    var appearance: Appearance by enum("appearance", Appearance.SYSTEM)

    // ---- Library --------------------------------------------------------------------

    /** How the library sorts. */
    var librarySort: LibrarySort by enum("library.sort", LibrarySort.RECENT)

    /** Manual order of the library; empty means not set yet. */
    var customOrder: String by string("library.customOrder", "")

    /** Whether finished books are shown at all — off by default. */
    var showFinished: Boolean by bool("library.showFinished", false)

    // ---- Discover -------------------------------------------------------------------

    var discoverSource: DiscoverSource by enum("discover.source", DiscoverSource.ARD)

    /** Only German-language results. On by default. */
    var germanOnly: Boolean by bool("discover.germanOnly", true)

    /** Only radio plays. On by default. */
    var onlyRadioPlays: Boolean by bool("discover.onlyRadioPlays", true)

    companion object {
        // Stored values are never checked against these lists, so a saved value need not appear in
        // them.
        val skipChoices = listOf(5, 10, 15, 30, 45, 60)
        val rewindChoices = listOf(0, 3, 5, 10, 15, 30)
        val rates = listOf(0.75f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)
    }

    // ---- delegate plumbing ----------------------------------------------------------

    private fun <T> pref(
        read: () -> T,
        write: SharedPreferences.Editor.(T) -> Unit,
    ) = object : ReadWriteProperty<Any, T> {
        // Read once when the delegate is created; changes made to the file elsewhere after
        // construction are not picked up.
        var state = mutableStateOf(read())

        override fun getValue(thisRef: Any, property: KProperty<*>): T = state.value

        // The state is updated before persisting so readers recompose at once; the write itself is
        // asynchronous.
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            state.value = value
            store.edit { write(value) }
        }
    }

    /**
     * Keys are persisted, so renaming one loses saved values, and reusing a key with a different
     * type makes getInt throw ClassCastException.
     */
    private fun int(key: String, fallback: Int) = pref(
        read = { store.getInt(key, fallback) },
        write = { putInt(key, it) },
    )

    private fun float(key: String, fallback: Float) = pref(
        read = { store.getFloat(key, fallback) },
        write = { putFloat(key, it) },
    )

    private fun bool(key: String, fallback: Boolean) = pref(
        read = { store.getBoolean(key, fallback) },
        write = { putBoolean(key, it) },
    )

    /**
     * The `?: fallback` keeps the property non-null, because getString is declared nullable.
     */
    private fun string(key: String, fallback: String) = pref(
        read = { store.getString(key, fallback) ?: fallback },
        write = { putString(key, it) },
    )

    // Unknown or missing stored names fall back to the default.
    private inline fun <reified T : Enum<T>> enum(key: String, fallback: T): ReadWriteProperty<Any, T> = pref(
        read = {
            store.getString(key, null)?.let { name -> enumValues<T>().firstOrNull { it.name == name } } ?: fallback
        },
        write = { putString(key, it.name) },
    )
}
