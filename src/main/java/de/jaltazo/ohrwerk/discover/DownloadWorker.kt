/*
 * Runs one download job as a WorkManager coroutine worker. It looks up the job on the main thread
 * and streams each outstanding item over the shared HTTP client into a .part file, which it then
 * renames into place. After each step it reports back to the app's downloader, and it refreshes
 * the foreground notification with the job-wide percentage. An error on any item ends the whole
 * run as a failure, but a stop request ends it as success.
 */
package de.jaltazo.ohrwerk.discover

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Lädt einen [DownloadJob] Stück für Stück in sein Staging-Verzeichnis.
 * Erledigte Stücke stehen in `job.done`; beim Neustart werden nur die
 * fehlenden geholt. Der Fortschritt geht alle 256 KiB ans [Downloader].
 * Ganz am Ende wird [Downloader.completed] gemeldet.
 */
class DownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Read through the application on every access, so this only works while the application
     * object is OhrwerkApp.
     */
    private val downloader get() = (applicationContext as OhrwerkApp).downloader

    override suspend fun doWork(): Result {
        val jobId = inputData.getString(JOB) ?: return Result.failure()
        // Lookups of the job run on Main, here and during progress updates; a job that no longer
        // exists counts as success, so there is nothing to retry.
        val job = withContext(Dispatchers.Main) { downloader.jobById(jobId) }
            ?: return Result.success() // nichts mehr da
        // Any error from setForeground is swallowed, so the download goes on without the
        // notification.
        runCatching { setForeground(foregroundInfo(job.title, 0)) }
        val dir = File(downloader.staging, job.id).apply { mkdirs() }
        for (item in job.items) {
            if (item.target in job.done) continue
            val dest = File(dir, item.target)
            val partFile = File(dir, item.target + ".part")
            try {
                val request = Request.Builder()
                    .url(item.url)
                    .header("User-Agent", Http.USER_AGENT)
                    .build()
                Http.client.newCall(request).execute().use { response ->
                    when {
                        response.code == 404 -> throw IOException(
                            "„${item.target.substringBeforeLast('.')}" +
                                "“ liegt bei der Quelle nicht mehr."
                        )
                        !response.isSuccessful -> throw IOException(
                            "Server antwortet mit Fehler ${response.code}."
                        )
                    }
                    val body = response.body ?: throw IOException("Leere Antwort.")
                    // Falls back to the item's known size when the server sends no length or a
                    // zero length.
                    val total = body.contentLength().takeIf { it > 0 } ?: item.size
                    var read = 0L
                    var reported = 0L // zähltakt: nicht bei jedem Block melden
                    body.byteStream().use { input ->
                        partFile.outputStream().use { out ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                // This check runs once per block, so a cancellation is noticed
                                // quickly; the exception it throws lands in the catch below, where
                                // isStopped turns it into success.
                                coroutineContext.ensureActive()
                                val n = input.read(buffer)
                                if (n < 0) break
                                out.write(buffer, 0, n)
                                read += n
                                // Example: with full 65536-byte blocks, four reads give exactly
                                // 262144, which is not above the limit, and five reads give
                                // 327680, so a report goes out about every fifth block.
                                if (read - reported > 262_144) {
                                    reported = read
                                    downloader.progressed(job.id, item.target, read, total)
                                    // The bar shows the progress of the whole job, not of this
                                    // item; if the job has vanished it shows 0, which also makes
                                    // the bar indeterminate.
                                    val pct = withContext(Dispatchers.Main) {
                                        downloader.jobById(job.id)
                                            ?.let { (downloader.progress(it) * 100).toInt() } ?: 0
                                    }
                                    runCatching { setForeground(foregroundInfo(job.title, pct)) }
                                }
                            }
                        }
                    }
                }
                dest.delete() // alte Fassung weg, damit das Umbenennen klappt
                // renameTo signals failure by returning false, so that case is turned into an
                // IOException for the shared handler.
                if (!partFile.renameTo(dest)) throw IOException("Datei konnte nicht abgelegt werden.")
                downloader.finished(job.id, item.target)
            } catch (e: Exception) {
                // The partial file is dropped on every error, so a later attempt at this item
                // starts again from byte zero.
                partFile.delete()
                if (isStopped) return Result.success() // abgebrochen, nicht gescheitert
                downloader.failed(job.id, item.target, e.message ?: "Download fehlgeschlagen.")
                return Result.failure()
            }
        }
        downloader.completed(job.id)
        return Result.success()
    }

    private fun foregroundInfo(title: String, percent: Int): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Wird heruntergeladen")
            .setContentText(title)
            .setProgress(100, percent, percent == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Using the hash of the worker id as the notification id makes each update replace the
            // same notification; from Android Q on, the data sync service type is passed as well.
            ForegroundInfo(id.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id.hashCode(), notification)
        }
    }

    companion object {
        const val JOB = "job"
        private const val CHANNEL = "downloads"
    }
}
