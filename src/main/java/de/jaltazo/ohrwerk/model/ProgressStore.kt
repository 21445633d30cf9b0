/*
 * Keeps per-book progress in an observable map backed by private shared preferences, with the last
 * book ID stored under its own key. Entries load once from a single JSON string, and every update
 * or removal rewrites that whole string via apply.
 */
package de.jaltazo.ohrwerk.model

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class ProgressStore(context: Context) {
    private val store = context.getSharedPreferences("progress", Context.MODE_PRIVATE)
    val entries = mutableStateMapOf<String, BookProgress>()
    var lastBookId by mutableStateOf<String?>(store.getString(LAST_BOOK, null))
        private set

    /**
     * Parse errors are swallowed, so entries read before the failure stay loaded.
     */
    init {
        store.getString(ENTRIES, null)?.let { text ->
            runCatching {
                val json = JSONObject(text)
                json.keys().forEach { id -> entries[id] = BookProgress.fromJson(json.getJSONObject(id)) }
            }
        }
    }

    /**
     * Unknown IDs yield a default that is not stored until update.
     */
    fun progress(id: String): BookProgress = entries[id] ?: BookProgress()

    fun has(id: String): Boolean = entries.containsKey(id)

    fun update(id: String, change: (BookProgress) -> BookProgress) {
        entries[id] = change(progress(id))
        save()
    }

    fun setLastBook(id: String?) {
        lastBookId = id
        store.edit().putString(LAST_BOOK, id).apply()
    }

    fun remove(id: String) {
        entries.remove(id)
        // Keeps lastBookId from pointing at a removed book.
        if (lastBookId == id) setLastBook(null)
        save()
    }

    private fun save() {
        val json = JSONObject()
        entries.forEach { (id, entry) -> json.put(id, entry.toJson()) }
        store.edit().putString(ENTRIES, json.toString()).apply()
    }

    private companion object {
        /**
         * Key holding the whole progress map as one JSON object.
         */
        const val ENTRIES = "progress.v1"
        const val LAST_BOOK = "lastBookID"
    }
}
