/*
 * Keeps push-alert state as one JSON object in a SessionVault named for mobile push, and decides
 * whether alerts may run. Absent or unreadable data reads as an empty object, which makes active()
 * false. active() also needs the expiry, in epoch seconds, to lie in the future and the stored
 * session_id to be a UUID equal to the main SessionVault's session_id.
 */
package com.velvonix.companion

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.json.JSONObject

class PushStore(private val context: Context) {
    private val vault = SessionVault(context, "mobile_push")

    fun read(): JSONObject = runCatching {
        vault.load()?.let(::JSONObject) ?: JSONObject()
    }.getOrDefault(JSONObject())

    fun write(value: JSONObject) = vault.save(value.toString())

    fun id(): String {
        // Locking on the class object, not the instance, stops two PushStore instances from each
        // creating and saving a different device ID.
        return synchronized(PushStore::class.java) {
            val value = read()
            value.optString("device_id").takeIf(Rules::validUuid)?.let { return it }
            UUID.randomUUID().toString().also {
                write(value.put("device_id", it))
            }
        }
    }

    fun stop() {
        val value = read()
        write(value.put("enabled", false))
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
        WorkManager.getInstance(context).cancelAllWorkByTag("rome_push")
        context.getSystemService(NotificationManager::class.java).cancelAll()
    }

    fun active(): Boolean = runCatching {
        val value = read()
        val sessionValue = SessionVault(context).load()?.let(::JSONObject)
            ?: JSONObject()
        value.optBoolean("enabled") &&
            value.optLong("expires_epoch") > System.currentTimeMillis() / 1000 &&
            Rules.validUuid(value.optString("session_id")) &&
            value.optString("session_id") == sessionValue.optString("session_id")
    }.getOrDefault(false)
}
