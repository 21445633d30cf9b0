package de.jaltazo.ohrwerk.discover

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lädt Hörbücher über den WorkManager in einen Staging-Ordner und verschiebt sie
 * nach Abschluss in die Sammlung. Die Liste der Aufträge wird in downloads.json
 * festgehalten, der Fortschritt lebt nur im Speicher.
 */
class Downloader(
    private val context: Context,
    /** Ordner der Hörbuch-Sammlung. */
    private val root: File,
    /** Hat gerade ein Hörbuch seinen Platz gefunden — die Sammlung neu prüfen. */
    private val onFinished: () -> Unit,
) {
    /** Nur Derzeitliches und Gescheitertes — was fertig ist, wandert in die Sammlung. */
    val jobs = mutableStateListOf<DownloadJob>()

    /** Geschriebene/erwartete Bytes je Stück, nur im Speicher; die Platte hält nur die Liste. */
    val inFlight = mutableStateMapOf<String, Pair<Long, Long>>()

    private val store = File(context.filesDir, "downloads.json")
    val staging: File get() = File(root, ".downloads")

    private val main = MainScope()

    /** One write at a time, in the order of the saves, so an older list never overwrites a newer one. */
    private val writer = Dispatchers.IO.limitedParallelism(1)

    init {
        // Was vor einem Neustart unterwegs war, wieder anzeigen.
        runCatching {
            // A missing or broken file leaves the list empty, or holding the entries read before
            // the failure.
            val list = JSONArray(store.readText())
            for (i in 0 until list.length()) jobs.add(decode(list.getJSONObject(i)))
        }
        // Jobs, deren Stücke schon alle da sind, gleich abschließen.
        for (job in jobs.toList()) if (job.isComplete) complete(job)
        // Nicht gescheiterte Aufträge wieder einreihen.
        for (job in jobs.toList()) if (job.error == null) enqueue(job, ExistingWorkPolicy.KEEP)
    }

    fun job(key: String): DownloadJob? = jobs.firstOrNull { it.key == key }
    fun jobById(id: String): DownloadJob? = jobs.firstOrNull { it.id == id }

    /** 0..1 über alle Stücke, nach Größe gewichtet, wenn alle Größen bekannt sind. */
    fun progress(job: DownloadJob): Float {
        if (job.items.isEmpty()) return 0f
        val sized = job.items.all { it.size > 0 }
        var total = 0.0
        var fortschritt = 0.0
        for (item in job.items) {
            // If any size is 0, every item weighs 1: three items with one done give 1/3.
            val groesse = if (sized) item.size.toDouble() else 1.0
            total += groesse
            // Finished items count in full; running ones count by written/expected, capped at 1 so
            // an overshooting write cannot exceed the item's weight. Sizes 100 and 300 with the
            // first done and 150 of 300 written give (100 + 150) / 400 = 0.625.
            if (item.target in job.done) fortschritt += groesse
            else inFlight["${job.id}|${item.target}"]?.let { (written, expected) ->
                if (expected > 0) fortschritt += groesse * min(written.toDouble() / expected, 1.0)
            }
        }
        return if (total > 0) (fortschritt / total).toFloat() else 0f
    }

    /** Reiht ein Hörbuch auf die Platte und in die Warteschlange des Managers ein. */
    fun start(offer: DownloadOffer) {
        // One job per offer key; a repeated start does nothing.
        if (job(offer.key) != null) return
        val job = DownloadJob(
            key = offer.key,
            title = offer.title,
            cover = offer.coverUrl,
            items = offer.files.map { DownloadJob.Item(it.url, it.target, it.size) },
        )
        // Mitgelieferte Dateien schreibt der aufrufende Faden gleich in den Staging-Ordner.
        val ordner = File(staging, job.id).apply { mkdirs() }
        // These files are in place before the job is saved and enqueued.
        for ((name, inhalt) in offer.generatedFiles) File(ordner, name).writeText(inhalt)

        jobs += job
        save()
        enqueue(job, ExistingWorkPolicy.KEEP)
    }

    fun retry(job: DownloadJob) {
        // Fehler zurücksetzen und neu einreihen.
        update(job.id) { it.copy(error = null) }
        // REPLACE drops whatever work is still registered under this name and starts fresh.
        enqueue(job, ExistingWorkPolicy.REPLACE)
    }

    /** Nimmt den Auftrag weg und räumt ab, was schon auf der Platte liegt. */
    fun cancel(job: DownloadJob) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(job.id))
        jobs.removeAll { it.id == job.id }
        inFlight.keys.removeAll { it.startsWith(job.id) }
        File(staging, job.id).deleteRecursively()
        save()
    }

    // Ab hier: Rückmeldungen aus dem Worker, auf dem Hauptfaden ausgeführt.

    internal fun progressed(id: String, target: String, written: Long, expected: Long) = main.launch {
        // The key "id|target" must match the lookup in progress() and the prefix removal in
        // cancel() and complete().
        inFlight["$id|$target"] = written to expected
    }

    /** Datei vollständig geschrieben. */
    internal fun finished(id: String, target: String) = main.launch {
        inFlight.remove("$id|$target")
        // done is a set, so a repeated report for the same target changes nothing.
        update(id) { it.copy(done = it.done + target) }
    }

    internal fun failed(id: String, target: String?, message: String) = main.launch {
        if (target != null) inFlight.remove("$id|$target")
        update(id) { it.copy(error = message) }
    }

    internal fun completed(id: String) = main.launch {
        jobs.firstOrNull { it.id == id }?.let { complete(it) }
    }

    private fun enqueue(job: DownloadJob, policy: ExistingWorkPolicy) {
        val request = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf(DownloadWorker.JOB to job.id))
            // Der Manager darf nur los, wenn ein Netz da ist.
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // One unique name per job id ties enqueue, retry and cancel to the same work.
        WorkManager.getInstance(context).enqueueUniqueWork(workName(job.id), policy, request)
    }

    private fun complete(job: DownloadJob) {
        val quelle = File(staging, job.id)
        val name = DownloadOffer.safeName(job.title).ifEmpty { "Hörbuch" }

        // Ein Name darf nicht zweimal belegt werden — bei Kollision wird hochgezählt.
        var ziel = File(root, name)
        var n = 2
        // Taken names get " 2", " 3" and so on appended until a free one is found.
        while (ziel.exists()) ziel = File(root, "$name $n").also { n++ }

        // If the rename fails, the job stays in the list with an error and staging is left
        // untouched.
        if (!quelle.renameTo(ziel)) {
            // Der Zielordner ließ sich nicht anlegen — alles liegt noch im Staging
            // und wird beim nächsten Start noch einmal abgeschlossen.
            update(job.id) { it.copy(error = "Ordner konnte nicht angelegt werden.") }
            return
        }
        jobs.removeAll { it.id == job.id }
        inFlight.keys.removeAll { it.startsWith(job.id) }
        save()
        // Jetzt steht das Hörbuch in der Sammlung — sie neu holen.
        onFinished()
    }

    /** Ersetzt den Auftrag mit dieser id und speichert die Liste. */
    private fun update(id: String, change: (DownloadJob) -> DownloadJob) {
        val i = jobs.indexOfFirst { it.id == id }
        if (i < 0) return
        jobs[i] = change(jobs[i])
        save()
    }

    private fun save() {
        val array = JSONArray()
        for (job in jobs) array.put(encode(job))
        // The text is built here on the calling thread; only the finished string goes to the IO
        // write.
        val snapshot = array.toString()
        // Das Schreiben muss nicht auf dem Hauptfaden laufen.
        main.launch(writer) { runCatching { store.writeText(snapshot) } }
    }

    private fun workName(id: String) = "download-$id"

    private fun encode(job: DownloadJob) = JSONObject().apply {
        put("id", job.id)
        put("key", job.key)
        put("title", job.title)
        // Optional fields are left out when null; decode() checks for them with has().
        job.cover?.let { put("cover", it) }
        put("items", JSONArray().apply {
            for (item in job.items) put(JSONObject().put("url", item.url).put("target", item.target).put("size", item.size))
        })
        put("done", JSONArray(job.done.toList()))
        job.error?.let { put("error", it) }
    }

    private fun decode(o: JSONObject) = DownloadJob(
        id = o.getString("id"),
        key = o.getString("key"),
        title = o.getString("title"),
        cover = if (o.has("cover")) o.getString("cover") else null,
        items = o.getJSONArray("items").let { items ->
            (0 until items.length()).map { i ->
                items.getJSONObject(i).let { item ->
                    DownloadJob.Item(item.getString("url"), item.getString("target"), item.optLong("size"))
                }
            }
        },
        done = o.optJSONArray("done").let { done ->
            if (done == null) emptySet() else (0 until done.length()).map { done.getString(it) }.toSet()
        },
        error = if (o.has("error")) o.getString("error") else null,
    )
}
