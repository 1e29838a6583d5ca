package com.velvonix.companion

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CompanionModel(application: Application) : AndroidViewModel(application) {
  private val api = MobileApi(application)
  private val vault = SessionVault(application)
  private var session = JSONObject()
  private val push = PushStore(application)

  var playerPage by mutableIntStateOf(0)
    private set
  var playerList by mutableStateOf("")
    private set

  private var pendingNotice = ""

  // Opens the screen that belongs to the notification the app was started from.
  private suspend fun resolveNotice() {
    val notificationId = pendingNotice
    if (notificationId.isBlank()) return
    val opened = authed(json("operation" to "push_get", "device_id" to push.id(), "notification_id" to notificationId))
    // Cleared only after push_get succeeds, so a failed lookup leaves the notice pending.
    pendingNotice = ""
    when (opened.optString("kind")) {
      "event", "reminder" -> {
        screen = "Events"
        events = objects(authed(json("operation" to "events")).getJSONArray("events"))
      }
      "report" -> {
        screen = "Inbox"
        report = authed(json("operation" to "report", "id" to opened.getString("subject_id"))).getJSONObject("report")
      }
      "support" -> {
        screen = "Support"
        loadSupport(opened.getString("subject_id"))
      }
      "recruitment" -> fetchAdminRecruitment(opened.getString("subject_id").toLong())
      "job" -> {
        screen = "Players"
        val update = authed(json("operation" to "player", "action" to "job", "job_id" to opened.getString("subject_id")))
        playerText = lines(update)
        target = json("avatar_uuid" to update.getString("target_uuid"), "display_name" to "Notification correction target")
      }
      else -> {
        screen = "Setup"
        message = "Your test notification opened successfully."
      }
    }
  }

  fun notice(text: String) {
    message = text
  }

  // Fills the screens with clearly marked sample records.
  private fun sampleData() {
    val first = json("character_id" to "sample-first", "slot" to 1, "character_name" to "Sample Legionary", "state" to json("level" to 12, "experience" to 2450, "credits" to 860, "hp_current" to 82, "hp_max" to 100, "shield_current" to 25, "shield_max" to 50), "inventory" to JSONArray().put(json("item_name" to "Wood", "quantity" to 24, "quality" to 2, "credit_cost" to 3, "total_credit_value" to 72)).put(json("item_name" to "Scrap Metal", "quantity" to 10, "quality" to 1)))
    val second = json("character_id" to "sample-second", "slot" to 2, "character_name" to "Sample Explorer", "state" to json("level" to 4, "experience" to 320, "credits" to 125, "hp_current" to 60, "hp_max" to 60), "inventory" to JSONArray().put(json("item_name" to "Stone", "quantity" to 8, "quality" to 1)))
    characters = listOf(first, second)
    characterMessage = "SAMPLE characters and inventory only. These are not live player records."
    events = listOf(json("event_id" to "sample", "title" to "Guild gathering — SAMPLE", "description" to "Sample event to test the layout. This is not a scheduled live event.", "starts_at" to "2026-10-25 00:00:00", "timezone" to "America/New_York", "location" to "Training grounds", "status" to "published"))
    reports = listOf(json("id" to 1, "reference_number" to "SAMPLE-001", "case_title" to "Sample report", "community_key" to "new_rome", "form_type" to "report", "submitter_name" to "Sample Resident", "status" to "new", "submitted_at" to "2026-10-18 12:00:00"))
  }

  private fun request(action: suspend () -> Unit) {
    // A call made while another is running is dropped, not queued.
    if (busy) return
    busy = true
    message = ""
    viewModelScope.launch {
      // Any failure is shown as the message, with fallback text when the exception has none. busy
      // is always reset.
      try { action() } catch (error: Exception) { message = error.message ?: "Mobile Companion is temporarily unavailable." } finally { busy = false }
    }
  }

  private suspend fun authed(payload: JSONObject): JSONObject {
    // Refuses before any network call in demo mode or before approval.
    if (demo || !approved) throw IllegalStateException("Sign in to your Second Life account first.")
    // Adds the credentials to the caller's payload object itself. Throws if the session lacks
    // either field.
    payload.put("session_id", session.getString("session_id")).put("proof", session.getString("proof"))
    return api.call(payload)
  }

  internal suspend fun radioTicket(): String =
    authed(json("operation" to "radio_ticket")).getString("ticket")

  // Starts a new connection with a fresh random proof, keeping a saved job id.
  fun connect() = request {
    // Refuses to overwrite a saved session or proof. It must be cleared before a new connection
    // can start.
    if (sessionId.isNotBlank() || session.has("proof")) throw IllegalStateException("A connection is already saved. Retry it, check approval or revoke/forget it first.")
    val bytes = ByteArray(32)
    java.security.SecureRandom().nextBytes(bytes)
    // Each byte becomes two hex digits, negative bytes included, so the proof is always 64
    // characters.
    val proof = bytes.joinToString("") { "%02x".format(it) }
    // Only job_id carries over from the earlier session; every other field is dropped.
    val lastJob = session.optString("job_id")
    session = json("proof" to proof)
    if (lastJob.isNotBlank()) session.put("job_id", lastJob)
    // The new proof is saved before connecting, so it survives if openConnection fails.
    vault.save(session.toString())
    openConnection()
  }
}
