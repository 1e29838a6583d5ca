package com.velvonix.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private var session = JSONObject()
    private var revision = ""

    private fun refreshRecoveryNotice() {
        val saved = savedCorrection()
        recoveryNotice = when {
            saved == null -> ""
            !approved -> "A saved correction reference is retained for recovery. It does not prevent requesting a sign-in code."
            // Order matters: the ownership check comes before the permission check, so another
            // account's reference is reported even to an administrator.
            !SignInState.mayInspect(saved, identityUuid) -> "A correction reference from another account is retained. Sign in as its original administrator to recover it; your signed-in dashboard is available."
            !can("players") -> "A saved administrator correction reference is retained. Its original authorized administrator must inspect it. It does not block your normal dashboard."
            else -> "A saved correction reference needs a server status check. Use Administration > Player lookup > Recover / inspect saved correction before starting a new correction."
        }
    }

    fun forget() {
        // Skipped while a request is running.
        if (busy) return
        clearSession()
        message = "Local sign-in removed. Any saved correction reference is retained, not applied or cancelled. You can request a new sign-in code. This does not revoke an old server connection."
    }

    fun refreshEvents() {
        request {
            if (demo) { sampleData(); message = "Sample events refreshed locally."; return@request }
            events = objects(authed(json("operation" to "events")).getJSONArray("events"))
        }
    }

    fun saveEvent(body: JSONObject) {
        request {
            if (demo) error("Demo does not publish events. Connect your Owner account.")
            val result = authed(body.put("operation", "save_event"))
            message = "Event saved, revision ${result.optString("revision")}. Configured server alerts are queued separately, not guaranteed delivered."
            // Reload the list after saving so it shows the server's stored events.
            events = objects(authed(json("operation" to "events")).getJSONArray("events"))
        }
    }

    fun refreshReports() {
        request {
            if (demo) { message = "This inbox contains sample data only."; return@request }
            reports = objects(authed(json("operation" to "reports")).getJSONArray("reports"))
        }
    }

    fun openReport(id: Long) {
        request {
            // Demo copies the first sample through a string round trip so the listed item is not
            // changed; first() throws if the sample list is empty.
            report = if (demo) reports.first().let { JSONObject(it.toString()).put("group_title", "Sample rank").put("details_json", "{\"summary\":\"Sample private report body. No real player data is shown.\"}") }
            else authed(json("operation" to "report", "id" to id)).getJSONObject("report")
        }
    }

    fun closeReport() { report = null }
    fun lookup(query: String) = request {
        // A saved correction ties work to one target, so the target cannot change until that
        // correction is inspected or cancelled.
        check(session.optString("job_id").isBlank()) { "Inspect or cancel the saved correction before changing targets." }
        check(query.trim().isNotEmpty()) { "Enter an exact Second Life username or avatar UUID." }
        // Clear the previous target's revision, text, preview and job so none of it carries over
        // to a new result.
        target = null; revision = ""; playerText = ""; preview = null; jobId = ""
        if (demo) { matches = listOf(json("avatar_uuid" to "11111111-1111-4111-8111-111111111111", "display_name" to "Sample Resident")); message = "SAMPLE match; not a real registered player." }
        else matches = authed(json("operation" to "player", "action" to "lookup", "query" to query.trim())).optJSONArray("matches")?.let(::objects) ?: emptyList()
        // Also applies to demo, though the sample list always holds one match.
        if (matches.isEmpty()) message = "No exact match found. Try the avatar UUID."
    }

    fun selectPlayer(player: JSONObject) = request {
        check(session.optString("job_id").isBlank()) { "Inspect or cancel the saved correction before changing targets." }
        target = player; preview = null; jobId = ""; playerList = ""; playerPage = 0
        if (demo) { revision = "0"; playerText = "SAMPLE CHARACTER\nHP 100 / 100\nShield 25 / 25\nArmor 0\nInventory: Wood ×24; Scrap Metal ×10\nNo live data."; return@request }
        val locked = authed(json("operation" to "player", "action" to "lookup", "query" to player.getString("avatar_uuid")))
        // Re-run the lookup by exact UUID and require exactly one match, so the revision taken
        // next belongs to a player who still matches.
        check(locked.optJSONArray("matches")?.length() == 1) { "Player no longer matches. Search again." }
        revision = locked.getString("revision")
        playerText = authed(json("operation" to "player", "action" to "stats", "target_uuid" to player.getString("avatar_uuid"))).lines()
    }
}
