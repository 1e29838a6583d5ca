package com.velvonix.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val push = PushStore(application)

    /**
     * Starts empty, so enablePush before setPushPreferences registers every alert as false and
     * sends no reminder_minutes.
     */
    private var pushPreferences = JSONObject()
    private var pendingNotice: String? = null

    fun setPushPreferences(reports: Boolean, events: Boolean, jobs: Boolean, tickets: Boolean, minutes: Int) {
        pushPreferences = json(
            "reports" to reports,
            "events" to events,
            "jobs" to jobs,
            "tickets" to tickets,
            "reminder_minutes" to minutes
        )
    }

    fun preferTicketAlerts() {
        // Changes the stored preferences in place. It only takes effect at the next enablePush,
        // and a later setPushPreferences replaces it.
        pushPreferences.put("tickets", true)
    }

    fun enablePush() = request {
        check(!demo && approved) { "Sign in first." }
        val status = authed(json("operation" to "push_status", "device_id" to push.id()))
        check(status.optBoolean("configured")) { status.optString("setup_message", "Website sender setup is incomplete.") }
        // Auto-init is turned on before the token is requested.
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        val token = FirebaseMessaging.getInstance().token.await()
        // Report and job alerts are only requested when the account holds the matching power.
        val body = JSONObject(pushPreferences.toString())
            .put("operation", "push_register")
            .put("device_id", push.id())
            .put("token", token)
            .put("reports", can("reports") && pushPreferences.optBoolean("reports"))
            .put("jobs", can("players") && pushPreferences.optBoolean("jobs"))
        val result = authed(body)
        // Stores a fresh copy of the chosen preferences, not the power-gated values sent above.
        // getLong throws when expires_epoch is missing, so nothing is stored unless the server
        // returns an expiry.
        push.write(
            JSONObject(pushPreferences.toString())
                .put("device_id", push.id())
                .put("session_id", sessionId)
                .put("enabled", true)
                .put("expires_epoch", result.getLong("expires_epoch"))
        )
        pushStatus = if (result.optBoolean("support_available"))
            "Notification preferences saved. You'll receive the updates you've chosen on this phone."
        else
            "Notifications enabled. Ticket alerts aren't available yet; you can still read and reply to tickets in Support."
    }

    fun refreshPush() = request {
        val status = authed(json("operation" to "push_status", "device_id" to push.id()))
        pushStatus = when {
            !status.optBoolean("configured") -> "Notifications are temporarily unavailable. Please try again later."
            !status.optBoolean("device_enabled") -> "Notifications aren't enabled for this phone. Choose your preferences below."
            !status.optBoolean("support_available") -> "Notifications are enabled. Ticket alerts aren't available yet; check Support for replies."
            else -> "Notifications are enabled on this phone."
        }
        if (can("admin")) pushStatus += "\nService details: ${displayTime(status.optString("worker_last_run", "not yet"))} · ${status.optString("worker_result", "unknown")}\n${status.optString("setup_message")}"
    }

    fun disablePush() = request {
        // Local alerts stop before the server call, so they stay off even if push_disable fails or
        // the user is signed out.
        push.stop()
        pushStatus = "Alerts disabled locally."
        if (!demo && approved) {
            authed(json("operation" to "push_disable", "device_id" to push.id()))
            pushStatus = "Alerts disabled on this phone and on the website."
        }
    }

    fun sendPushTest() = request {
        authed(json("operation" to "push_test", "device_id" to push.id()))
        message = "A test notification has been requested. It may take a minute to arrive."
    }

    fun refreshNotices() = request {
        notices = objects(authed(json("operation" to "push_inbox", "device_id" to push.id())).getJSONArray("notifications"))
    }

    fun openNotice(id: String) {
        // Ids that fail validation are dropped, and any earlier pending id stays.
        if (!Rules.validUuid(id)) return
        // The id is kept on both branches, whether or not the user is signed in.
        pendingNotice = id
        if (!demo && approved) {
            request { resolveNotice() }
        } else {
            screen = "Setup"
            message = "Sign in to open this notification securely."
        }
    }

}
