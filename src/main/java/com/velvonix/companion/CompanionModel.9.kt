package com.velvonix.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import org.json.JSONObject

// This file shows part of the class CompanionModel. This part holds the player
// list and paging, the correction preview and job actions, and the access change.
// Members used here and declared in other parts of the class:
//   val demo: Boolean
//   fun setMessage(s: String)
//   val identityUuid: String
//   fun mayEditTarget(): Boolean
//   var target: JSONObject?
//   fun setPlayerText(s: String)
//   var preview: JSONObject?
//   var jobId: String
//   var playerPage: Int
//   var playerList: String
//   fun request(block: suspend () -> Unit)
//   suspend fun authed(body: JSONObject): JSONObject
//   fun savedCorrection(): CorrectionReference?
//   fun retainCorrection(destination: JSONObject, reference: CorrectionReference)
//   fun refreshRecoveryNotice()
class CompanionModel(application: Application) : AndroidViewModel(application) {
    private lateinit var vault: SessionVault
    private lateinit var session: JSONObject
    /**
     * Job ID last confirmed by a server response in this model instance.
     */
    private var inspectedJobId = ""
    private var revision = ""

    fun playerSection(action: String, offset: Int = 0) = request {
        val selected = target ?: throw IllegalStateException("Select a player first.")
        val uuid = selected.getString("avatar_uuid")
        // A blank list makes page() do nothing for actions that don't page.
        playerList = if (action in listOf("inventory", "supplies", "history")) action else ""
        // Clamped to 0..1000, so page(-10) at offset 0 stays at 0.
        playerPage = offset.coerceIn(0, 1000)
        if (demo) { setPlayerText("SAMPLE $action\nWood ×24\nScrap Metal ×10\nSupplies: food 5\nDemo never reads or writes a real account."); return@request }
        val payload = json("operation" to "player", "action" to action, "target_uuid" to uuid, "offset" to playerPage)
        setPlayerText(lines(authed(payload)))
    }
    fun page(delta: Int) { if (playerList.isNotBlank()) playerSection(playerList, (playerPage + delta).coerceIn(0, 1000)) }

    fun previewCommand(command: String) = request {
        if (demo) throw IllegalStateException("Admin writes are disabled in sample mode.")
        if (!mayEditTarget()) throw IllegalStateException("Administrators cannot modify their own RPG account. Ask the Owner or another authorized administrator.")
        // Only one correction at a time, whether it is in memory or saved in the session.
        if (preview != null || jobId.isNotBlank() || session.optString("job_id").isNotBlank()) {
            throw IllegalStateException("Finish, inspect or cancel the saved correction before starting another.")
        }
        val selected = target ?: throw IllegalStateException("Select a player first.")
        val uuid = selected.getString("avatar_uuid")
        val id = UUID.randomUUID().toString()
        retainCorrection(session, CorrectionReference(id, identityUuid, session.optString("username")))
        // The reference is saved to the vault before the preview request, so a failure or crash
        // after the server receives it still leaves a job ID that can be inspected later.
        vault.save(session.toString()); jobId = id; refreshRecoveryNotice()
        try {
            val payload = json("operation" to "player", "action" to "preview", "target_uuid" to uuid, "job_id" to id, "command" to command)
            preview = authed(payload); inspectedJobId = id
        } catch (error: ApiRefusal) { if (error.status == 422) { removeCorrection(); jobId = "" }; throw error }
        setMessage("Preview only. Read the before/after values and confirm explicitly to submit.")
    }

    fun jobAction(action: String) = request {
        val id = jobId.ifBlank { session.optString("job_id") }.ifBlank { throw IllegalStateException("No saved correction ID.") }
        jobId = id
        val saved = savedCorrection() ?: throw IllegalStateException("No saved correction reference.")
        if (!SignInState.mayInspect(saved, identityUuid)) throw IllegalStateException("This saved correction belongs to another account. Sign in as its original administrator to inspect it.")
        // Confirm and cancel need inspectedJobId to match. Only a successful preview or a "job"
        // inspect sets it, so the server state must be seen first.
        if (action != "job" && inspectedJobId != id) throw IllegalStateException("Inspect the saved correction with the server before confirming or requesting cancellation.")
        val r = authed(json("operation" to "player", "action" to action, "job_id" to id))
        preview = r
        // preview is already replaced here. On a mismatch the saved reference and inspectedJobId
        // stay as they were.
        if (r.optString("job_id") != id) throw IllegalStateException("Correction response did not match the saved reference. Reference retained.")
        inspectedJobId = id
        // The reference is stamped again with the currently signed-in identity and username.
        retainCorrection(session, saved.copy(identityUuid = identityUuid, username = session.optString("username")))
        vault.save(session.toString())
        val actual = r.optString("target_uuid"); if (Rules.validUuid(actual) && target?.optString("avatar_uuid") != actual) target = json("avatar_uuid" to actual, "display_name" to "Saved correction target")
        setMessage("Correction status: ${r.optString("status", "see details")}. Queued does not mean delivered to the HUD.")
        // A terminal status clears every local trace of the job, so a new preview can start.
        if (SignInState.terminalCorrection(r.optString("status"))) { removeCorrection(); jobId = ""; inspectedJobId = ""; preview = null; setPlayerText(lines(r)) }
        refreshRecoveryNotice()
    }
    private fun removeCorrection() {
        session.remove("job_id"); session.remove("job_actor_uuid"); session.remove("job_actor_username")
        vault.save(session.toString()); refreshRecoveryNotice()
    }
    /**
     * "job" is the only action allowed without an earlier inspect.
     */
    fun restoreJob() { jobId = session.optString("job_id"); if (jobId.isNotBlank()) jobAction("job") else setMessage("No locally saved correction ID.") }

    fun access(verb: String, reason: String, hours: Int = 24) = request {
        if (demo) throw IllegalStateException("Access writes are disabled in sample mode.")
        if (!mayEditTarget()) throw IllegalStateException("Administrators cannot modify their own RPG access.")
        // Hours are range-checked only for suspend, but are sent with every verb.
        if (verb == "suspend" && hours !in 1..720) throw IllegalStateException("Enter suspension hours from 1 to 720.")
        val selected = target ?: throw IllegalStateException("Select a player first.")
        val uuid = selected.getString("avatar_uuid")
        if (reason.isBlank() || revision.isBlank()) throw IllegalStateException("Inspect the player and enter a reason first.")
        val payload = json("operation" to "access", "target_uuid" to uuid, "revision" to revision, "verb" to verb, "reason" to reason, "hours" to hours)
        val response = authed(payload)
        // The revision is used once. A further access change needs it set again.
        setPlayerText(lines(response)); revision = ""
        setMessage("Access change saved. Refresh the selected player before another change. Updated in-world relays/HUDs are required to enforce it.")
    }

}
