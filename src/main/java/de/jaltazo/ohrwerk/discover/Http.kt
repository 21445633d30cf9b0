/*
 * Holds one shared OkHttpClient and two suspend helpers that run the blocking call on
 * Dispatchers.IO and return the body as text. Both send the same User-Agent and throw IOException
 * on a non-2xx status or a missing body, so callers handle one failure type.
 */
package de.jaltazo.ohrwerk.discover

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

// Winziger HTTP-Helfer: GET und JSON-POST, Antwort als Text.
object Http {
    val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        // -Dohrwerk.baseUrl=http://127.0.0.1:8080 schickt jede Anfrage an den Stand-in-Server (stubs/);
        // Pfad und Query bleiben. Auf dem Telefon ist die Eigenschaft nicht gesetzt.
        .addInterceptor { chain ->
            val base = System.getProperty("ohrwerk.baseUrl")?.toHttpUrl()
            val req = chain.request()
            // The property is read on every request; only scheme, host and port are replaced.
            chain.proceed(if (base == null) req else req.newBuilder()
                .url(req.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()).build())
        }
        .build()

    suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
        // use closes the response even when the status check throws.
        client.newCall(req).execute().use { if (!it.isSuccessful) throw IOException("Fehler ${it.code}"); it.body?.string() ?: throw IOException("Leere Antwort") }
    }

    suspend fun postJson(url: String, body: String): String = withContext(Dispatchers.IO) {
        // The body is sent as given; the caller must supply valid JSON.
        val requestBody = body.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(url).header("User-Agent", USER_AGENT).post(requestBody).build()
        client.newCall(req).execute().use { if (!it.isSuccessful) throw IOException("Fehler ${it.code}"); it.body?.string() ?: throw IOException("Leere Antwort") }
    }

    const val USER_AGENT = "Ohrwerk-Android/1.0"
}
