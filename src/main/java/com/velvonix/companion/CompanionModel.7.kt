package com.velvonix.companion

import android.app.Application
import android.webkit.CookieManager
import androidx.lifecycle.AndroidViewModel
import org.json.JSONArray
import org.json.JSONObject

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private val vault = SessionVault(application)
    private val api = MobileApi(application)
    private val push = PushStore(application)
    private var session = vault.load().toJson()

    private var inspectedJobId = ""
    private var pendingNotice = ""

    fun verifyLoginCode(value: String) = request {
        // The code is only accepted after a sign-in code was requested; otherwise check throws and
        // shows this message.
        check(session.optString("auth_type") == "sl_code" && sessionId.isNotBlank()) { "Request your sign-in code first." }
        val result = api.call(json("operation" to "sl_login_verify", "session_id" to sessionId, "proof" to session.getString("proof"), "code" to value.trim()))
        push.stop()
        // Clears prior state before approving; scrubPrivateState resets approved, demo and screen,
        // so the assignments below must come after it.
        scrubPrivateState()
        approved = true
        demo = false
        applyIdentity(result); screen = "Home"; message = "Welcome, $identityName."
        loadRomanActivity(true); loadCharacters()
        // Runs after identity and characters load so the notice can use them.
        if (pendingNotice.isNotBlank()) resolveNotice()
    }

    fun refreshIdentity() = request {
        applyIdentity(authed(json("operation" to "profile")))
        loadRomanActivity(true); loadCharacters()
        message = "Account refreshed."
    }
    fun refreshCharacters() = request { loadRomanActivity(true); loadCharacters() }
    private suspend fun loadCharacters() {
        val result = authed(json("operation" to "my_characters"))
        characters = result.getJSONArray("characters").objects()
        // If the server omits "registered", having at least one character counts as registered.
        rpgRegistered = result.optBoolean("registered", characters.isNotEmpty())
        characterMessage = result.optString("message")
    }
    fun saveBankPreference(profileId: String, source: String, percent: Any) = request {
        // Demo or unapproved sessions return quietly without a server write.
        if (demo || !approved) return@request
        val saved = authed(json("operation" to "bank_preferences", "profile_id" to profileId, "source" to source, "percent" to percent))
        // A reply for a different profile is rejected before any local character is changed.
        check(saved.getString("profile_id") == profileId) { "Bank settings response did not match the character." }
        // Only the matching character is replaced, with a reparsed copy, so the stored JSONObject
        // instances are never mutated in place.
        characters = characters.map { character ->
            if (character.optString("character_id") != profileId) character else JSONObject(character.toString()).also { updated ->
                updated.getJSONObject("bank").put("percent", saved.getInt("percent")).put("overrides", saved.get("overrides"))
            }
        }
        message = "Savings settings saved. Your HUD reads them when you next open Bank."
    }
    private fun scrubPrivateState() {
        CookieManager.getInstance().removeAllCookies(null)
        adminIms = emptyList(); adminImsMore = false
        adminApplications = emptyList(); adminApplication = null; adminApplicationFields = JSONArray()
        supportTickets = emptyList(); supportDetail = null
        supportStaff = false; supportQueue = false; supportPage = 0; supportMore = false
        demo = false; approved = false; identityName = ""; identityUuid = ""; identityRole = "member"; capabilities = JSONObject(); websiteProfile = null
        romanEligible = false; canViewRomanActivity = false; romanMembers = emptyList(); romanActivityLoaded = false; rpgRegistered = false; characters = emptyList(); characterMessage = ""; events = emptyList(); reports = emptyList()
        notices = emptyList(); target = null; matches = emptyList(); report = null; preview = null; jobId = ""; inspectedJobId = ""; playerText = ""; playerList = ""; playerPage = 0; screen = "Setup"
    }
    fun useDemo() {
        // Ignored while a request is running so it cannot scrub state mid-request.
        if (busy) return
        push.stop(); scrubPrivateState(); demo = true; screen = "Home"; sampleData(); message = "Sample data only. No server writes or private records are used."
    }
    fun logout() = request {
        // Demo and unapproved sessions have no server session to revoke.
        if (demo || !approved) error("Use Forget locally for an unapproved or expired request. It does not revoke an approved server session.")
        push.stop(); authed(json("operation" to "logout")); clearSession(); message = "Server session revoked and local session removed."
    }
    internal fun clearSession() {
        push.stop()
        // Only a pending correction reference survives; the rest of the stored session is dropped.
        val retained = SavedSignIn(correction = savedCorrection()).withoutConnection()
        session = JSONObject()
        retainCorrection(session, retained.correction)
        // With no pending correction nothing is kept; otherwise the vault holds only the job
        // fields.
        if (retained.correction == null) vault.clear() else vault.save(session.toString())
        sessionId = ""; code = ""; scrubPrivateState(); refreshRecoveryNotice()
    }
    private fun savedCorrection(): CorrectionReference? {
        // A blank job_id means there is no correction to keep.
        val id = session.optString("job_id").ifBlank { null } ?: return null
        return CorrectionReference(
            id = id,
            actorUuid = session.optString("job_actor_uuid"),
            actorUsername = session.optString("job_actor_username")
        )
    }
    private fun retainCorrection(destination: JSONObject, reference: CorrectionReference?) {
        // A null reference leaves destination unchanged.
        if (reference == null) return
        destination.put("job_id", reference.id)
            .put("job_actor_uuid", reference.actorUuid)
            .put("job_actor_username", reference.actorUsername)
    }
}
