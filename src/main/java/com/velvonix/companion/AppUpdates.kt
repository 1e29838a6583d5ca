/*
 * Fetches the companion release description from the update feed and maps it to a
 * CompanionRelease, or to null when the feed reports nothing available. The work runs on the IO
 * dispatcher. Status, size, schema and missing-field problems all surface as exceptions to the
 * caller. The connection is disconnected whether the fetch succeeds or fails.
 */
package com.velvonix.companion

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdates {
    // Read on each fetch, so a run can point the feed at a local stand-in (companion.updates).
    private val ENDPOINT get() = System.getProperty("companion.updates", "https://updates.example/companion-release.php")
    const val PAGE = "https://updates.example/companion.php"

    suspend fun fetch(): CompanionRelease? = withContext(Dispatchers.IO) {
        val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "GET"
            // Redirects are not followed, so a 3xx reply fails the 200 check below rather than
            // reaching another host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != 200) throw IllegalStateException("The Guild update service is unavailable. Try again later.")
            val bytes = connection.inputStream.use { input ->
                val buffer = ByteArrayOutputStream()
                val data = ByteArray(4096)
                while (true) {
                    val read = input.read(data)
                    if (read < 0) break
                    // The check runs before each write, which caps the body at 32,768 bytes; for
                    // example, 30,000 bytes already buffered plus a 4,096-byte read gives 34,096
                    // and aborts.
                    if (buffer.size() + read > 32_768) throw IllegalStateException("Invalid update response.")
                    buffer.write(data, 0, read)
                }
                buffer.toByteArray()
            }
            if (bytes.size > 32_768) throw IllegalStateException("Invalid update response.")
            val reply = JSONObject(String(bytes, Charsets.UTF_8))
            // getInt and the getters below throw JSONException when a key is missing or has the
            // wrong type, and that exception propagates to the caller.
            if (reply.getInt("schema_version") != 1) throw IllegalStateException("Unsupported update response.")
            // An unavailable reply yields null without any release fields being read.
            if (!reply.getBoolean("available")) return@withContext null
            CompanionRelease(
                reply.getString("package_name"),
                reply.getLong("version_code"),
                reply.getString("version_name"),
                reply.getInt("min_sdk"),
                reply.getString("sha256"),
                reply.getString("notes"),
                reply.getString("download_url"),
                reply.getString("page_url"),
            )
        } finally { connection.disconnect() }
    }
}
