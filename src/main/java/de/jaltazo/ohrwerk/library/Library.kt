package de.jaltazo.ohrwerk.library

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.documentfile.provider.DocumentFile
import de.jaltazo.ohrwerk.model.Book
import java.io.File
import java.io.IOException
import java.text.Collator
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Die Hörbuch-Bibliothek: Importieren, Einlesen, Löschen.
 */
class Library(private val context: Context) {

    /** Eingelesene Bücher. */
    var books by mutableStateOf<List<Book>>(emptyList())
        private set

    /** True while the library is being scanned. */
    var isLoading by mutableStateOf(false)
        private set

    /** Statustext während eines Imports; sonst null. */
    var importStatus by mutableStateOf<String?>(null)
        private set

    /** Gesamtes Speichervolumen der Bibliothek in Bytes. */
    var storageBytes by mutableStateOf(0L)
        private set

    /** (Überschrift, Meldung) was schiefgegangen ist; null im ruhigen Betrieb. */
    var error by mutableStateOf<Pair<String, String>?>(null)

    /** Grundordner der Bibliothek: Hörbuch-Ordner und noch zu entpackende ZIPs. */
    val root: File = (context.getExternalFilesDir(null) ?: context.filesDir).resolve("library").apply { mkdirs() }

    /** Eingelesene Bücher bis sich ihre Dateien ändern – ein Buch wird nur einmal gebaut. */
    private val cache = HashMap<String, Pair<Long, Book>>() // id → (signatur, buch)

    /** Serialisiert Neuscans. */
    private val mutex = Mutex()

    /** Entpackt ZIPs im Grundordner, scannt das Verzeichnis neu und baut alle fehlenden/geänderten Bücher. */
    suspend fun reload() = mutex.withLock {
        isLoading = true
        try {
            // 1. ZIPs im Grundordner entpacken
            val zips = withContext(Dispatchers.IO) {
                root.listFiles()?.filter { it.isFile && it.extension.lowercase() == "zip" } ?: emptyList()
            }

            for (zip in zips) {
                importStatus = "Entpacke „${zip.nameWithoutExtension}"
                try {
                    withContext(Dispatchers.IO) {
                        unpackZip(zip, zip.nameWithoutExtension)
                        zip.delete() // ZIP löschen, sobald es entpackt wurde
                    }
                } catch (e: Exception) {
                    error = "Entpacken fehlgeschlagen" to "${zip.name}: ${e.message}"
                }
                importStatus = null
            }

            // 2. Verzeichnis im I/O-Thread durchsuchen
            val entryPoints = withContext(Dispatchers.IO) { scanBooks() }

            val showEarly = books.isEmpty()
            val loaded = mutableListOf<Book>()

            for (entry in entryPoints) {
                val signatureBase = entry.files.fold(0L) { acc, f -> acc + (f.lastModified() xor f.length()) }
                val signature = signatureBase + entry.titles.hashCode()
                val cached = cache[entry.id]

                val book = if (cached != null && cached.first == signature && cached.second.files == entry.files) {
                    cached.second
                } else {
                    val loadedBook = withContext(Dispatchers.IO) {
                        if (entry.files.size > 1) BookLoader.loadFolder(entry.id, entry.location, entry.files, entry.titles)
                        else BookLoader.load(entry.location, entry.id, root)
                    }
                    cache[entry.id] = signature to loadedBook
                    loadedBook
                }

                loaded += book
                if (showEarly) books = loaded.toList()
            }


            cache.keys.retainAll(entryPoints.map { it.id }.toSet())
            books = loaded
            storageBytes = withContext(Dispatchers.IO) {
                root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            }
        } finally {
            // Wird garantiert aufgerufen, auch wenn eine Exception fliegt
            isLoading = false
        }
    }

    /** Importiert gewählte Dateien (ZIP oder lose Audiodatei) und liest den Bestand neu ein. */
    suspend fun importUris(uris: List<Uri>) {
        val failed = mutableListOf<String>()
        for (uri in uris) {
            val name = displayName(uri)

            importStatus = if (name.lowercase().endsWith(".zip")) "Entpacke „$name" else "Importiere „$name"

            try {
                withContext(Dispatchers.IO) {
                    importFile(uri, name)
                }
            } catch (e: Exception) {
                failed += "$name: ${e.message ?: "Unbekannter Fehler"}"
            }
        }
        importStatus = null
        report(failed)
        reload()
    }

    /**
     * Importiert einen per SAF gewählten Ordner und kopiert ihn über den
     * ContentResolver in den app-eigenen Ordner.
     */
    suspend fun importTree(uri: Uri) {
        val failed = mutableListOf<String>()
        val source = DocumentFile.fromTreeUri(context, uri)
        val name = source?.name ?: "Ordner"

        importStatus = "Importiere „$name"

        try {
            withContext(Dispatchers.IO) {
                val staging = stagingFolder()
                try {
                    copyTree(source ?: throw IOException("Ordner nicht lesbar."), staging)
                    if (!containsAudio(staging)) throw IOException("Keine Audiodateien gefunden.")
                    if (!staging.renameTo(uniqueFolder(name)))
                        throw IOException("Ordner konnte nicht angelegt werden.")
                } finally {
                    staging.deleteRecursively()
                }
            }
        } catch (e: Exception) {
            failed.add("$name: ${e.message}")
        }

        importStatus = null
        report(failed)
        reload()
    }

    /** Löscht das Buch vom Speicher; leere Eltern-Ordner räumt es gleich mit auf. */
    fun delete(book: Book): Boolean {
        if (!book.location.deleteRecursively()) {
            error = "Löschen nicht möglich" to
                    "${book.title}“ konnte nicht gelöscht werden."
            return false
        }
        var parent = book.location.parentFile
        while (parent != null && parent.canonicalPath != root.canonicalPath) {
            val children = parent.listFiles() ?: break
            if (!children.all { it.name.endsWith("_meta.xml") || it.name == "cover.jpg" }) break
            parent.deleteRecursively()
            parent = parent.parentFile
        }
        cache.remove(book.id)
        books = books.filter { it.id != book.id }
        return true
    }

    fun sizeOf(book: Book): Long = book.files.sumOf { it.length() }

    private fun report(failed: List<String>) {
        if (failed.isNotEmpty()) {
            error = (if (failed.size == 1) "Import fehlgeschlagen"
            else "${failed.size} Importe fehlgeschlagen") to
                    failed.joinToString("\n\n")
        }
    }

    /**
     * Durchsucht den gesamten Baum. Dateien direkt unter root sind je ein Hörbuch;
     * die Audiodateien eines Ordners werden mit seinen Playlists zu einem Hörbuch
     * zusammengefasst oder einzeln übernommen.
     */
    private fun scanBooks(): List<ScannedBook> {
        val rootDir = root.canonicalFile

        val result = mutableListOf<ScannedBook>()

        // Audio files per book folder.
        val folders = mutableMapOf<String, MutableList<Playlist.Item>>()
        // Playlist files per book folder.
        val playlists = HashMap<String, MutableList<Playlist.Item>>()

        for (file in rootDir.walkTopDown().onEnter { it == rootDir || !it.name.startsWith(".") }) {

            // Hidden files are never tracks - neither companions nor the
            // import staging area.
            if (!file.isFile || file.name.startsWith(".")) continue

            val ext = file.extension.lowercase()

            // Neither audio nor a playlist: skip it.
            val isAudio = ext in audioExtensions
            if (!isAudio && ext !in Playlist.extensions) continue

            val rel = file.relativeTo(rootDir).path
            val parts = rel.split(File.separatorChar)
            val id = parts.joinToString("/")
            val parentDir = parts.dropLast(1).toMutableList()

            // Disc folders belong to the book folder above; a top-level folder
            // is never treated as a disc.
            if (parentDir.size >= 2 && isDiscFolder(parentDir.last())) parentDir.removeAt(parentDir.lastIndex)
            val folder = parentDir.joinToString("/")

            if (!isAudio) {
                if (parentDir.isNotEmpty()) playlists.getOrPut(folder) { mutableListOf() }
                    .add(Playlist.Item(id, file))
                continue
            }

            when {
                // Loose file directly under root = standalone book.
                parentDir.isEmpty() -> result += ScannedBook(id, file, listOf(file), listOf(null))
                // everything else is filed by folder first.
                else -> folders.getOrPut(folder) { mutableListOf() }.add(Playlist.Item(id, file))
            }
        }

        for ((folder, items) in folders) {
            val list = items.withoutDuplicateBitrates()
            val preferred = list.filter { it.file.extension.lowercase() == "m4b" }
                .takeIf { it.isNotEmpty() } ?: list
            val tracks = preferred.sortedWith { a, b -> natural.compare(a.path, b.path) }

            val companions = when {
                tracks.size == 1 || tracks.all { it.file.extension.lowercase() == "m4b" } -> null
                else -> {
                    // Prefer playlists directly in the book folder; fall back
                    // to all of them.
                    val pool = playlists[folder].orEmpty()
                        .sortedWith { a, b -> natural.compare(a.path, b.path) }
                    val depth = folder.split('/').size + 1
                    val direct = pool.filter { it.path.split('/').size == depth }
                    Playlist.order(tracks, direct.ifEmpty { pool })
                }
            }

            if (companions != null) {
                result += ScannedBook(
                    id = "$folder/",
                    location = File(rootDir, folder),
                    files = companions.map { it.first },
                    titles = companions.map { it.second }
                )
                continue
            }
            tracks.forEach { track -> result += ScannedBook(track.path, track.file, listOf(track.file), listOf(null)) }
        }

        return result
    }

    /**
     * Keeps only the highest bitrate of each group of variants; a file
     * without a bitrate wins over all of them.
     */
    private fun List<Playlist.Item>.withoutDuplicateBitrates(): List<Playlist.Item> {
        val best = mutableMapOf<String, Pair<Int, Playlist.Item>>()
        for (item in this) {
            val (stripped, bitrate) = Playlist.splitBitrate(item.file.nameWithoutExtension)
            // Variants share the folder and the name without the bitrate.
            val group = (item.path.split('/').dropLast(1) + stripped).joinToString("/").lowercase()
            val rate = bitrate ?: Int.MAX_VALUE
            val current = best[group]
            if (current == null || rate > current.first) best[group] = rate to item
        }
        return best.values.map { it.second }
    }

    /**
     * Whether a folder name marks a disc or part of a book, such as CD1,
     * Disc 2, Teil 1, Part 1, Tape 1, Kassette 1 or Seite 1.
     */
    private fun isDiscFolder(name: String): Boolean =
        Regex("^(cd|disc|disk|teil|part|tape|kassette|seite)[ _-]*\\d+", RegexOption.IGNORE_CASE)
            .containsMatchIn(name)

    // -- Import ----------------------------------------------------------

    private fun importFile(uri: Uri, name: String) {
        val resolver = context.contentResolver
        val isZip = name.lowercase().endsWith(".zip") ||
                resolver.getType(uri)?.contains("zip") == true

        val staging = stagingFolder()
        try {
            val received = childFile(staging, name)
            // Read through the content resolver; pickers hand out content URIs.
            resolver.openInputStream(uri)?.use { input ->
                received.outputStream().use { input.copyTo(it, 64 * 1024) }
            } ?: throw IOException("Datei nicht lesbar.")

            if (received.length() == 0L) throw IOException("Die Datei ist leer.")

            if (isZip) unpackZip(received, name.substringBeforeLast('.'))
            else {
                if (received.extension.lowercase() !in audioExtensions)
                    throw IOException("Kein unterstütztes Audioformat.")

                // Same name and same size count as already imported.
                var target = childFile(root, name)
                var n = 2
                while (target.exists()) {
                    if (target.length() == received.length()) return
                    target = File(root, "${received.nameWithoutExtension} $n.${received.extension}")
                    n++
                }
                if (!received.renameTo(target)) throw IOException("Datei konnte nicht abgelegt werden.")
            }
        } finally {
            staging.deleteRecursively()
        }
    }

    /** Entpackt ein ZIP; enthält es nur einen Ordner, wird dieser als Buchordner übernommen. */
    private fun unpackZip(zip: File, fallbackName: String) {
        val staging = stagingFolder()
        try {
            var extracted = File(staging, "unzipped")
            ZipExtractor.extract(zip, extracted)
            val content = extracted.listFiles()?.filterNot { it.name.startsWith(".") } ?: emptyList()
            var name = fallbackName
            if (content.size == 1 && content[0].isDirectory) {
                extracted = content[0]; name = content[0].name
            }

            if (!containsAudio(extracted)) throw IOException("Keine Audiodateien gefunden.")
            if (!extracted.renameTo(uniqueFolder(name))) throw IOException("Ordner konnte nicht angelegt werden.")
        } finally {
            staging.deleteRecursively()
        }
    }

    /** Spiegelt den per SAF erteilten Ordnerbaum in den app-eigenen Speicher. */
    @Throws(IOException::class)
    private fun copyTree(source: DocumentFile, target: File) {
        target.mkdirs()
        for (child in source.listFiles()) {
            val name = child.name ?: continue
            if (name.startsWith(".")) continue
            if (child.isDirectory) copyTree(child, childFile(target, name))
            else context.contentResolver.openInputStream(child.uri)?.use { input ->
                childFile(target, name).outputStream().use { input.copyTo(it, 64 * 1024) }
            } ?: throw IOException("$name“ nicht lesbar.")
        }
    }

    /** Datei mit dem Namen direkt im Ordner base; Namen mit Pfadanteilen werden abgelehnt. */
    private fun childFile(base: File, name: String): File {
        val file = File(base, name)
        if (file.canonicalFile.parentFile != base.canonicalFile)
            throw IOException("$name“ ist kein gültiger Dateiname.")
        return file
    }

    /** Versteckter Ablage-Ordner im root; Neuscans übergehen ihn. */
    private fun stagingFolder(): File {
        val dir = File(root, ".import-${UUID.randomUUID()}")
        dir.mkdirs()
        return dir
    }

    private fun uniqueFolder(name: String): File {
        val safe = name.replace(Regex("[/:\\\\?%*|\"<>]"), "-").trim().ifEmpty { "Hörbuch" }
        var target = File(root, safe)
        var n = 2
        while (target.exists()) target = File(root, "$safe $n").also { n++ }
        return target
    }

    private fun containsAudio(folder: File) =
        folder.walkTopDown().any { it.isFile && it.extension.lowercase() in audioExtensions }

    /** Originalname des Quellobjekts (über Content Resolver). */
    private fun displayName(uri: Uri): String {
        if (uri.scheme == "file") return uri.lastPathSegment ?: "Datei"

        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0)?.let { name -> return name } }
            uri.lastPathSegment?.substringAfterLast('/') ?: "Datei"
        } catch (e: Throwable) { uri.lastPathSegment?.substringAfterLast('/') ?: "Datei" }
    }

    companion object {
        val audioExtensions = setOf("mp3", "m4a", "m4b", "mp4", "aac", "ogg", "opus", "flac", "wav")

        // German collation (ä next to a, not after z).
        val collator = Collator.getInstance(Locale.GERMAN).apply {
            strength = Collator.SECONDARY // lowercase/uppercase do not order apart
        }

        val natural = Comparator<String> { a, b ->
            fun parts(s: String) = Regex("\\d+|\\D+")
                .findAll(s.lowercase()).map { it.value }.toList()
            val pa = parts(a)
            val pb = parts(b)
            var result = 0
            for (i in 0 until minOf(pa.size, pb.size)) {
                val x = pa[i]
                val y = pb[i]
                result = if (x[0].isDigit() && y[0].isDigit()) {
                    // Without leading zeros, a longer digit run is the larger
                    // number; equal lengths compare digit by digit.
                    val xd = x.trimStart('0')
                    val yd = y.trimStart('0')
                    xd.length.compareTo(yd.length).takeIf { it != 0 } ?: xd.compareTo(yd)
                } else collator.compare(x, y)
                if (result != 0) break
            }
            if (result != 0) result else pa.size.compareTo(pb.size)
        }
    }
}
