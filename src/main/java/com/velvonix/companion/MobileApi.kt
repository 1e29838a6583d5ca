package com.velvonix.companion

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Serves MobileApi(), MobileApi(application) and MobileApi { … }: the context is not needed for a
 * call, and unreachable runs when the website cannot be reached.
 */
class MobileApi(context: Context? = null, private val unreachable: () -> Unit = {}) {
    suspend fun call(body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // apply adds "protocol" = 2 to the caller's own object, so the passed JSONObject is
        // changed too.
        val payload = body.apply { put("protocol", 2) }
        val connection = (URL(System.getProperty("companion.api", "https://api.harborpoint.example/mobile-api.php")).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // A redirect is not followed: it arrives as a 3xx status and ends in a refusal or the
            // unavailable message.
            instanceFollowRedirects = false
            connectTimeout = 15000
            readTimeout = 20000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // A website that cannot be reached is reported through unreachable before the error goes on.
            try {
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            } catch (error: IOException) { unreachable(); throw error }
            val status = connection.responseCode
            // Read the body with a hard size cap so a misbehaving server cannot exhaust memory.
            val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val read = stream.read(chunk)
                    if (read < 0) break
                    // Checked before writing, so the buffer never passes 512 KiB; a body of
                    // exactly 524,288 bytes is accepted.
                    if (buffer.size() + read > 512 * 1024) throw IllegalStateException("Server response is too large.")
                    buffer.write(chunk, 0, read)
                }
                buffer.toByteArray()
            } ?: ByteArray(0)
            if (bytes.size > 512 * 1024) throw IllegalStateException("Server response is too large.")
            val text = String(bytes, Charsets.UTF_8)
            val answer = try { JSONObject(text) } catch (parseError: Throwable) {
                throw IllegalStateException("Harbor Point is temporarily unavailable. Please try again shortly (HTTP $status).")
            }
            // Success needs status exactly 200 and "ok" true; a 201 with "ok" true is still
            // refused.
            if (status != 200 || !answer.optBoolean("ok")) throw ApiRefusal(status, answer.optString("error", "Request refused (HTTP $status)."))
            answer
        } finally {
            connection.disconnect()
        }
    }
}
