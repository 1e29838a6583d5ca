/*
 * Holds the companion app's screen state and drives its calls to the website API. Most actions go
 * through request, which runs one coroutine at a time behind the busy flag, and most server calls
 * go through authed, which attaches the saved session id and proof. The session JSON is both the
 * live credential and what SessionVault persists, so changes to sign-in or correction state are
 * followed by vault.save. Sign-in runs either connect then poll, or requestLoginCode then
 * verifyLoginCode. Both paths end in applyIdentity and the same follow-up loads, and
 * scrubPrivateState resets the private fields whenever the account changes.
 */
package com.velvonix.companion

import android.app.Application
import android.os.Build
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class CompanionModel(app: Application) : AndroidViewModel(app) {
    private val vault = SessionVault(app)
    /**
     * The lambda given to MobileApi writes a connection hint into message when MobileApi runs it.
     */
    private val api = MobileApi { message = "The app could not reach the website. Check your connection and try again." }
    /**
     * The stored session keeps proof, session_id, user_code, auth_type, username, authenticated,
     * avatar_uuid and the job_id correction keys in one JSON object, so vault.save can persist all
     * of it from one string.
     */
    private var session = JSONObject()
    var demo by mutableStateOf(false); private set
    var approved by mutableStateOf(false); private set
    /**
     * The setter is internal so code outside this class, such as CompanionModelRequest, can
     * release the flag when a request ends.
     */
    var busy by mutableStateOf(false); internal set
    var message by mutableStateOf(""); internal set
    /**
     * The screen is a plain string key. This model changes it after sign-in, notices, recruitment
     * loads and scrubs; for example, applyIdentity turns "Setup" into "Home".
     */
    var screen by mutableStateOf("Radio")
    var supportTickets by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var supportDetail by mutableStateOf<JSONObject?>(null); private set
    var supportStaff by mutableStateOf(false); private set
    var adminIms by mutableStateOf<List<JSONObject>>(emptyList()); internal set
    var adminImsMore by mutableStateOf(false); internal set
    var adminApplications by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var adminApplication by mutableStateOf<JSONObject?>(null); private set
    var adminApplicationFields by mutableStateOf(JSONArray()); private set
    var supportQueue by mutableStateOf(false); private set
    var supportPage by mutableIntStateOf(0); private set
    var supportMore by mutableStateOf(false); private set
    var availableUpdate by mutableStateOf<CompanionRelease?>(null)
            private set
    var updateChecking by mutableStateOf(false)
            private set
    var updateStatus by mutableStateOf("Updates are checked when the app opens."); private set
    /**
     * Measured in SystemClock.elapsedRealtime milliseconds. It stays null until the first check
     * finishes or fails, so the first call is never throttled.
     */
    private var lastUpdateCheck: Long? = null
    var identityName by mutableStateOf(""); private set
    var identityUuid by mutableStateOf(""); private set
    var identityRole by mutableStateOf("member"); private set
    var recoveryNotice by mutableStateOf(""); private set
    /**
     * Holds the correction id the server last returned to this model instance. jobAction refuses
     * to confirm or cancel until it equals the active id. It is not persisted, so after a restart
     * an inspect ("job") is needed again.
     */
    private var inspectedJobId = ""
    var capabilities by mutableStateOf(JSONObject()); private set
    var websiteProfile by mutableStateOf<JSONObject?>(null); private set
    var romanEligible by mutableStateOf(false); private set
    var canViewRomanActivity by mutableStateOf(false); private set
    var romanMembers by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var romanActivityLoaded by mutableStateOf(false); private set
    var rpgRegistered by mutableStateOf(false)
        private set
    var characters by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var characterMessage by mutableStateOf(""); private set
    var code by mutableStateOf(""); private set
    var sessionId by mutableStateOf(""); private set
    var events by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var reports by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var report by mutableStateOf<JSONObject?>(null); private set
    var matches by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var target by mutableStateOf<JSONObject?>(null); private set
    var playerText by mutableStateOf(""); private set
    var preview by mutableStateOf<JSONObject?>(null); private set
    var jobId by mutableStateOf(""); private set
    /**
     * Holds the player record revision from the last locked lookup in selectPlayer. access sends
     * it and clears it afterwards, and lookup resets it.
     */
    private var revision = ""
    private val push = PushStore(app)
    /**
     * Holds a notification id until resolveNotice has fetched it. It survives sign-in, so a notice
     * tapped while signed out opens after poll or verifyLoginCode succeeds.
     */
    private var pendingNotice = ""
    /**
     * The in-memory preference set. setPushPreferences and preferTicketAlerts change it, but it
     * reaches PushStore only through enablePush.
     */
    private var pushPreferences: JSONObject
    var pushStatus by mutableStateOf("Choose your notifications, then enable them on this phone."); private set
    var notices by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var playerPage by mutableIntStateOf(0)
        private set
    var playerList by mutableStateOf("")
        private set

    init {
        val preferences = push.read()
        // Missing keys fall back to defaults: every alert type on and a 15-minute reminder. A
        // fresh install therefore starts with all alerts chosen.
        pushPreferences = json(
            "reports" to preferences.optBoolean("reports", true),
            "events" to preferences.optBoolean("events", true),
            "jobs" to preferences.optBoolean("jobs", true),
            "tickets" to preferences.optBoolean("tickets", true),
            "reminder_minutes" to preferences.optInt("reminder_minutes", 15),
        )
        // If the vault entry cannot be read or parsed, session stays empty and sessionId stays
        // blank. The resume check below then does nothing, and only the message is shown.
        runCatching {
            vault.load()?.let {
                session = JSONObject(it)
                sessionId = session.optString("session_id")
                code = session.optString("user_code")
            }
        }.onFailure {
            message = "Saved session cannot be opened. Forget it locally and connect again."
        }
        refreshRecoveryNotice()
        // Resume a saved session, except a code login that is not yet authenticated.
        if (sessionId.isNotBlank() && (session.optString("auth_type") != "sl_code" || session.optBoolean("authenticated"))) poll()
    }

    fun loadAdminIms(before: Long? = null) = request { CompanionModelLoadAdminIms(before, this)() }

    /**
     * done runs only after the server call succeeded, because a failure in authed ends the request
     * before it is reached.
     */
    fun replyAdminIm(id: Long, reply: String, done: () -> Unit) = request {
        authed(json("operation" to "admin_im_reply", "id" to id, "message" to reply))
        notice("RomanNexus sent the reply.")
        done()
    }

    fun loadAdminRecruitment(id: Long = 0) = request {
        fetchAdminRecruitment(id)
    }

    /**
     * With id 0 the application list is replaced from the response; with any other id the list is
     * left as it is. In both cases the open application and its field array are replaced. They
     * fall back to null and an empty array when the response omits them, and the Recruitment
     * screen is shown.
     */
    private suspend fun fetchAdminRecruitment(id: Long) {
        val response = authed(json("operation" to "admin_recruitment", "id" to id))
        if (id == 0L) adminApplications = objects(response.getJSONArray("applications"))
        adminApplication = response.optJSONObject("application")
        adminApplicationFields = response.optJSONArray("fields") ?: JSONArray()
        screen = "Recruitment"
    }
    fun refreshSupport(queue: Boolean = false, page: Int = 0) = request {
        // check throws IllegalStateException, which request reports as the message, so this text
        // is what the user sees.
        check(approved && !demo) { "Sign in to view private support tickets." }
        // The list is emptied before the call, so a failed request leaves no tickets from an
        // earlier page or queue on screen.
        supportTickets = emptyList()
        val response = authed(json("operation" to "support_list", "staff_queue" to queue, "page" to page.coerceAtLeast(0)))
        supportTickets = response.getJSONArray("tickets").objects()
        supportStaff = response.optBoolean("staff")
        // The queue view is kept only when the server confirms staff rights. A non-staff caller
        // who asks for the queue therefore lands on the normal list.
        supportQueue = queue && supportStaff
        // The page and more values come from the response, not from the request. A missing page
        // reads as 0 and a missing more as false.
        supportPage = response.optInt("page")
        supportMore = response.optBoolean("more")
    }

    /**
     * Clearing the detail first means a failed load leaves no ticket open, so replySupport cannot
     * act on a stale ticket.
     */
    private suspend fun loadSupport(id: String, page: Int = 0) { supportDetail = null
        supportDetail = authed(json("operation" to "support_ticket", "ticket_id" to id, "message_page" to page.coerceAtLeast(0)))
        supportStaff = supportDetail?.optBoolean("staff") == true
    }

    fun openSupport(id: String, page: Int = 0) = request { loadSupport(id, page) }
    fun closeSupport() { supportDetail = null }

    fun createSupport(subject: String, email: String, category: String, body: String, requestId: String, done: () -> Unit) = request {
        // done runs after the ticket is created but before it is reloaded, so the caller can clear
        // its form even if the reload fails. The new ticket then opens from the returned
        // ticket_id.
        val response = authed(json("operation" to "support_create", "subject" to subject, "email" to email, "category" to category, "body" to body, "request_id" to requestId)); done(); message = response.optString("message", "Ticket saved."); loadSupport(response.getString("ticket_id"))
    }

    fun replySupport(body: String, status: String, internal: Boolean, requestId: String, done: () -> Unit) = request {
        // The reply sends the revision from the last loaded ticket. The reload afterwards picks up
        // the new revision for the next reply.
        val ticket = supportDetail?.getJSONObject("ticket") ?: error("Open a ticket first.")
        val id = ticket.getString("ticket_id")
        val response = authed(json("operation" to "support_reply", "ticket_id" to id, "revision" to ticket.getInt("revision"), "body" to body, "status" to status, "internal_note" to internal, "request_id" to requestId)); done(); message = response.optString("message", "Reply saved."); loadSupport(id)
    }


    /**
     * Returns at once while a check is running. Otherwise, unless force is set, it skips when the
     * last recorded check is under 24 hours old, which is 86,400,000 ms of elapsedRealtime.
     */
    fun checkAppUpdate(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (updateChecking) return
        if (!force && lastUpdateCheck?.let { now - it < 24 * 60 * 60 * 1000 } == true) return
        updateChecking = true
        viewModelScope.launch {
            try {
                val release = AppUpdates.fetch()
                // The offer is cleared on every completed fetch and set again only for AVAILABLE,
                // so an outdated offer never stays on screen.
                availableUpdate = null; updateStatus = if (release == null) "No downloadable release has been published yet." else when (
                    UpdatePolicy.evaluate(
                        release = release, installedPackage = BuildConfig.APPLICATION_ID,
                        installedVersion = BuildConfig.VERSION_CODE.toLong(), deviceApiLevel = Build.VERSION.SDK_INT,
                    )
                ) {
                    UpdateDecision.AVAILABLE -> { availableUpdate = release; "Version ${release.versionName} is ready to download." }
                    UpdateDecision.CURRENT -> "You have the current companion version."
                    UpdateDecision.UNSUPPORTED -> "Version ${release.versionName} needs Android API ${release.minSdk} or newer. Your installed app can still be used."
                }
                lastUpdateCheck = SystemClock.elapsedRealtime()
            } catch (_: Exception) {
                // After the adjustment below, a failure at elapsed time t stores t − 85,500,000.
                // The 24-hour test then passes again once now reaches t + 900,000.
                updateStatus = "Could not check for updates. Check your connection and try again."
                // Allow another attempt after 15 minutes instead of a full day.
                lastUpdateCheck = SystemClock.elapsedRealtime() - 24 * 60 * 60 * 1000 + 15 * 60 * 1000
            } finally { updateChecking = false }
        }
    }

    fun refreshRomanActivity() = request { loadRomanActivity(eligibilityOnly = false) }

    /**
     * The eligibility-only form is the quiet read used after sign-in and on refresh, while
     * refreshRomanActivity asks for the full read.
     */
    private suspend fun loadRomanActivity(eligibilityOnly: Boolean) {
        val response = try {
            authed(json("operation" to "roman_activity", "eligibility_only" to eligibilityOnly))
        } catch (failure: ApiRefusal) {
            // During an eligibility-only read, only a 401 refusal is passed on.
            if (eligibilityOnly && failure.status != 401) return
            throw failure
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (!eligibilityOnly) throw failure
            return
        }
        websiteProfile = response.optJSONObject("profile")
        romanEligible = response.optBoolean("eligible")
        val members = response.getJSONArray("members").objects()
        // The flag changes on full reads, or when the server sends it. Without it, the flag falls
        // back to whether any member has active_days: an eligible member with members
        // [{"active_days":3}] gets true. When the member is not eligible it is always false.
        if (response.has("can_view_activity") || !eligibilityOnly) {
            canViewRomanActivity = romanEligible && response.optBoolean("can_view_activity", members.any { it.has("active_days") })
        }
        // An eligibility-only read of an eligible member leaves the activity list untouched.
        if (!romanEligible || !eligibilityOnly) {
            romanMembers = members
            romanActivityLoaded = romanEligible
        }
    }
    /**
     * Returns false in demo mode and before approval, even if capabilities still holds values from
     * an earlier account.
     */
    fun can(power: String): Boolean = approved && !demo && capabilities.optBoolean(power)
    /**
     * Rules.mayEditPlayer gets the signed-in role and UUID and the selected target's UUID, or an
     * empty string when no target is selected.
     */
    fun mayEditTarget(): Boolean = Rules.mayEditPlayer(identityRole, identityUuid, target?.optString("avatar_uuid").orEmpty())
    fun pendingUsername(): String = session.optString("username")
    /**
     * Returns a reparsed copy, so edits by the caller do not change the stored preferences.
     */
    fun savedPushPreferences(): JSONObject = JSONObject(pushPreferences.toString())

    /**
     * Replaces the preferences in memory only. enablePush is what sends them to the website and
     * stores them on the phone.
     */
    fun setPushPreferences(reports: Boolean, events: Boolean, jobs: Boolean, tickets: Boolean, minutes: Int) {
        pushPreferences = json(
            "reports" to reports,
            "events" to events,
            "jobs" to jobs,
            "tickets" to tickets,
            "reminder_minutes" to minutes
        )
    }

    /**
     * Changes the current object in place; nothing is saved or sent until enablePush runs.
     */
    fun preferTicketAlerts() {
        pushPreferences.put("tickets", true)
    }

    fun enablePush() = request {
        check(!demo && approved) { "Sign in first." }
        // The website is asked first whether push is configured, so the messaging token is fetched
        // only when the website reports it can send.
        val status = authed(json("operation" to "push_status", "device_id" to push.id()))
        check(status.optBoolean("configured")) { status.optString("setup_message", "Website sender setup is incomplete.") }
        // Turning on auto-init lets Firebase Messaging create the token that is awaited on the
        // next line.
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
        // The local record is written only after the website accepts the registration. getLong
        // throws when expires_epoch is missing, which fails the request before anything is saved.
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
        // The first unmet condition, checked in this order, picks the text: configured, then
        // device_enabled, then support_available.
        pushStatus = when {
            !status.optBoolean("configured") -> "Notifications are temporarily unavailable. Please try again later."
            !status.optBoolean("device_enabled") -> "Notifications aren't enabled for this phone. Choose your preferences below."
            !status.optBoolean("support_available") -> "Notifications are enabled. Ticket alerts aren't available yet; check Support for replies."
            else -> "Notifications are enabled on this phone."
        }
        // Holders of the admin power also see the worker's last run, passed through displayTime,
        // and its result, with defaults when the website omits them.
        if (can("admin")) pushStatus += "\nService details: ${displayTime(status.optString("worker_last_run", "not yet"))} · ${status.optString("worker_result", "unknown")}\n${status.optString("setup_message")}"
    }

    fun disablePush() = request {
        // The local stop comes first, so the phone stops alerts even when the user is signed out
        // or the website call below fails.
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
        // Ids that fail Rules.validUuid are dropped without any message.
        if (!Rules.validUuid(id)) return
        pendingNotice = id
        if (!demo && approved) {
            // When signed in, the notice is resolved now. Otherwise it stays pending until poll or
            // verifyLoginCode completes sign-in.
            request { resolveNotice() }
        } else {
            screen = "Setup"
            message = "Sign in to open this notification securely."
        }
    }


    // Opens the screen that belongs to the notification the app was started from.
    private suspend fun resolveNotice() {
        val notificationId = pendingNotice
        if (notificationId.isBlank()) return
        val opened = authed(json("operation" to "push_get", "device_id" to push.id(), "notification_id" to notificationId))
        // The id is cleared only after push_get returns, so a failed fetch keeps it for the next
        // attempt.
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
                // The target is built from the job's target_uuid with a placeholder name, so the
                // Players screen has a player selected without a lookup.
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
        // Only characters, events and reports are filled. reports must hold at least one entry,
        // because openReport reads reports.first() in demo mode.
        characters = listOf(first, second)
        characterMessage = "SAMPLE characters and inventory only. These are not live player records."
        events = listOf(json("event_id" to "sample", "title" to "Guild gathering — SAMPLE", "description" to "Sample event to test the layout. This is not a scheduled live event.", "starts_at" to "2026-10-25 00:00:00", "timezone" to "America/New_York", "location" to "Training grounds", "status" to "published"))
        reports = listOf(json("id" to 1, "reference_number" to "SAMPLE-001", "case_title" to "Sample report", "community_key" to "new_rome", "form_type" to "report", "submitter_name" to "Sample Resident", "status" to "new", "submitted_at" to "2026-10-18 12:00:00"))
    }

    private fun request(action: suspend () -> Unit) {
        // A second action while one is running is dropped, not queued, so a double tap sends one
        // request.
        if (busy) return
        busy = true
        message = ""
        viewModelScope.launch {
            // CompanionModelRequest shows any failure as the message and always resets busy.
            CompanionModelRequest(action, this@CompanionModel)()
        }
    }

    internal suspend fun authed(payload: JSONObject): JSONObject {
        // getString throws when the session lacks session_id or proof. The keys are added to the
        // caller's own payload object, so that object carries the credentials afterwards.
        if (demo || !approved) throw IllegalStateException("Sign in to your Second Life account first.")
        payload.put("session_id", session.getString("session_id")).put("proof", session.getString("proof"))
        return api.call(payload)
    }

    /**
     * This call does not go through request, so it leaves busy alone and any failure reaches the
     * caller directly.
     */
    internal suspend fun radioTicket(): String =
        authed(json("operation" to "radio_ticket")).getString("ticket")

    // Starts a new connection with a fresh random proof, keeping a saved job id.
    fun connect() = request {
        if (sessionId.isNotBlank() || session.has("proof")) throw IllegalStateException("A connection is already saved. Retry it, check approval or revoke/forget it first.")
        // 32 random bytes, each formatted as two hex digits, give a 64-character proof.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val proof = bytes.joinToString("") { "%02x".format(it) }
        // A saved correction id is carried into the new session so it can still be recovered;
        // everything else in the old session is replaced.
        val lastJob = session.optString("job_id")
        session = json("proof" to proof)
        if (lastJob.isNotBlank()) session.put("job_id", lastJob)
        // Saving before the network call keeps the proof if the app stops mid-request, so
        // retryConnection can resend its hash.
        vault.save(session.toString())
        openConnection()
    }

    private suspend fun openConnection() {
        // Only the SHA-256 hash of the proof is sent to connect, as 64 hex characters. The raw
        // proof is sent later by poll and authed.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(session.getString("proof").toByteArray())
            .joinToString("") { "%02x".format(it) }
        val response = api.call(
            json(
                "operation" to "connect",
                "proof_hash" to hash,
                "device_label" to "${Build.MANUFACTURER} ${Build.MODEL}".take(100),
            )
        )
        session.put("session_id", response.getString("session_id"))
            .put("user_code", response.getString("user_code"))
        vault.save(session.toString())
        sessionId = session.getString("session_id")
        code = session.getString("user_code")
        message =
            "Open website approval, compare the code, then check approval here. The request expires in five minutes."
    }

    fun retryConnection() = request {
        // Reuses the stored proof, so the website receives the same hash as before.
        check(session.has("proof")) { "Start a new connection first." }
        openConnection()
    }

    fun poll() = request {
        check(sessionId.isNotBlank()) { "Start a connection first." }
        val response = api.call(
            json(
                "operation" to "poll",
                "session_id" to sessionId,
                "proof" to session.getString("proof"),
            )
        )
        // Not yet approved is not an error: the request ends quietly with a waiting message, and
        // approved stays false.
        if (!response.optBoolean("approved")) {
            message = "Waiting for approval on the real website."
            return@request
        }
        // approved is set before the loads below, because authed refuses every call until it is
        // true.
        approved = true

        // Demo mode and data from any earlier view are dropped before the new identity is applied.
        demo = false
        events = emptyList()
        reports = emptyList()
        report = null
        target = null
        matches = emptyList()
        preview = null
        jobId = ""
        playerText = ""
        applyIdentity(response)
        message = "Signed in as $identityName."
        // The eligibility read comes first, then characters, then any pending notice. A failure in
        // loadCharacters ends the chain and leaves the notice pending.
        loadRomanActivity(true)
        loadCharacters()
        if (pendingNotice.isNotBlank()) resolveNotice()
    }

    /**
     * Drops report and player data when the matching capability is missing. It also marks the
     * stored session authenticated with its avatar UUID, which lets init resume a code sign-in
     * after a restart.
     */
    private fun applyIdentity(value: JSONObject) {
        identityName = value.optString("name")
        identityUuid = value.optString("avatar_uuid")
        identityRole = value.optString("role", "member")
        capabilities = value.optJSONObject("capabilities") ?: JSONObject()
        if (!capabilities.optBoolean("reports")) {
            reports = emptyList()
            report = null
        }
        if (!capabilities.optBoolean("players")) {
            target = null
            matches = emptyList()
            playerText = ""
            playerList = ""
            preview = null
        }
        session.put("authenticated", true).put("avatar_uuid", identityUuid)
        vault.save(session.toString())
        refreshRecoveryNotice()
        // Only the Setup screen is swapped for Home; any other open screen stays.
        if (screen == "Setup") screen = "Home"
    }

    fun requestLoginCode(username: String) = request {
        val previous = SavedSignIn(
            proof = session.optString("proof"),
            type = session.optString("auth_type"),
            username = session.optString("username"),
            authenticated = session.optBoolean("authenticated"),
            correction = savedCorrection(),
        )
        // SignInState.prepare receives the previous state, the username, the approved flag and a
        // generator for a fresh 64-character hex proof. Its result decides whether the existing
        // proof is kept.
        val prepared = SignInState.prepare(previous, username, approved) {
            ByteArray(32).also(SecureRandom()::nextBytes)
                .joinToString("") { "%02x".format(it) }
        }
        // A pending code sign-in with the same proof is reused; anything else starts a fresh session.
        if (prepared.proof == previous.proof && previous.type == "sl_code") {
            session.put("username", prepared.username).put("authenticated", false)
        } else {
            // A fresh start stops push, wipes private state and blanks the ids, so nothing from
            // the old account shows during the new sign-in. Only prepared.correction is carried
            // over.
            push.stop()
            scrubPrivateState()
            sessionId = ""
            code = ""
            session = json(
                "proof" to prepared.proof,
                "auth_type" to prepared.type,
                "username" to prepared.username,
                "authenticated" to false,
            )
            retainCorrection(session, prepared.correction)
        }
        // Saved before the network call so the proof survives if the app stops while waiting.
        vault.save(session.toString())
        refreshRecoveryNotice()
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(session.getString("proof").toByteArray())
            .joinToString("") { "%02x".format(it) }
        // As in openConnection, only the proof hash is sent. The response supplies a session_id
        // but no user_code.
        val response = api.call(
            json(
                "operation" to "sl_login_start",
                "username" to prepared.username,
                "proof_hash" to hash,
                "device_label" to "${Build.MANUFACTURER} ${Build.MODEL}".take(100),
            )
        )
        session.put("session_id", response.getString("session_id"))
        vault.save(session.toString())
        sessionId = response.getString("session_id")
        message =
            "${response.getString("message")} Enter the eight-digit code here. Never share it."
    }


    fun verifyLoginCode(value: String) = request {
        check(session.optString("auth_type") == "sl_code" && sessionId.isNotBlank()) { "Request your sign-in code first." }
        // The code is trimmed, so spaces around a pasted code do not reach the server.
        val result = api.call(json("operation" to "sl_login_verify", "session_id" to sessionId, "proof" to session.getString("proof"), "code" to value.trim()))
        // scrubPrivateState sets approved to false, so approved and demo must be set after it; the
        // other order would leave the user signed out.
        push.stop()
        scrubPrivateState()
        approved = true
        demo = false
        applyIdentity(result); screen = "Home"; message = "Welcome, $identityName."
        loadRomanActivity(true); loadCharacters()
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
        // When the registered flag is absent, it falls back to whether any characters came back.
        rpgRegistered = result.optBoolean("registered", characters.isNotEmpty())
        characterMessage = result.optString("message")
    }
    fun saveBankPreference(profileId: String, source: String, percent: Any) = request {
        // In demo mode or when signed out, the request ends silently with no message.
        if (demo || !approved) return@request
        val saved = authed(json("operation" to "bank_preferences", "profile_id" to profileId, "source" to source, "percent" to percent))
        // The response must echo the same profile id, otherwise nothing is changed locally.
        check(saved.getString("profile_id") == profileId) { "Bank settings response did not match the character." }
        // The matching character is replaced by a reparsed copy inside a new list, so state
        // observers see a new value. A character without a bank object makes getJSONObject throw.
        characters = characters.map { character ->
            if (character.optString("character_id") != profileId) character else JSONObject(character.toString()).also { updated ->
                updated.getJSONObject("bank").put("percent", saved.getInt("percent")).put("overrides", saved.get("overrides"))
            }
        }
        message = "Savings settings saved. Your HUD reads them when you next open Bank."
    }
    private fun scrubPrivateState() {
        // Clears all WebView cookies; the null callback means the result is not awaited.
        CookieManager.getInstance().removeAllCookies(null)
        adminIms = emptyList(); adminImsMore = false
        adminApplications = emptyList(); adminApplication = null; adminApplicationFields = JSONArray()
        supportTickets = emptyList(); supportDetail = null
        supportStaff = false; supportQueue = false; supportPage = 0; supportMore = false
        // Every account-facing field returns to its initial value, and the screen goes back to
        // Setup.
        demo = false; approved = false; identityName = ""; identityUuid = ""; identityRole = "member"; capabilities = JSONObject(); websiteProfile = null
        romanEligible = false; canViewRomanActivity = false; romanMembers = emptyList(); romanActivityLoaded = false; rpgRegistered = false; characters = emptyList(); characterMessage = ""; events = emptyList(); reports = emptyList()
        notices = emptyList(); target = null; matches = emptyList(); report = null; preview = null; jobId = ""; inspectedJobId = ""; playerText = ""; playerList = ""; playerPage = 0; screen = "Setup"
    }
    fun useDemo() {
        if (busy) return
        // Sample mode starts from scrubbed state, so no account data mixes with the sample
        // records.
        push.stop(); scrubPrivateState(); demo = true; screen = "Home"; sampleData(); message = "Sample data only. No server writes or private records are used."
    }
    fun logout() = request {
        // error throws IllegalStateException, which request reports as the message.
        if (demo || !approved) error("Use Forget locally for an unapproved or expired request. It does not revoke an approved server session.")
        // The local session is cleared only if the website logout call succeeds; a failed call
        // leaves it saved, with push already stopped.
        push.stop(); authed(json("operation" to "logout")); clearSession(); message = "Server session revoked and local session removed."
    }
    internal fun clearSession() {
        push.stop()
        // Only a pending correction reference survives; the rest of the stored session is dropped.
        val retained = SavedSignIn(correction = savedCorrection()).withoutConnection()
        session = JSONObject()
        retainCorrection(session, retained.correction)
        // The vault is cleared completely when no correction is kept; otherwise it is rewritten
        // with only the correction keys.
        if (retained.correction == null) vault.clear() else vault.save(session.toString())
        sessionId = ""; code = ""; scrubPrivateState(); refreshRecoveryNotice()
    }
    private fun savedCorrection(): CorrectionReference? {
        // A blank job_id yields null, which means no recovery notice and no actor check.
        val id = session.optString("job_id").ifBlank { null } ?: return null
        return CorrectionReference(
            id = id,
            actorUuid = session.optString("job_actor_uuid"),
            actorUsername = session.optString("job_actor_username")
        )
    }
    private fun retainCorrection(destination: JSONObject, reference: CorrectionReference?) {
        // A null reference leaves the destination unchanged; it does not remove existing keys,
        // which is removeCorrection's job.
        if (reference == null) return
        destination.put("job_id", reference.id)
            .put("job_actor_uuid", reference.actorUuid)
            .put("job_actor_username", reference.actorUsername)
    }

    private fun refreshRecoveryNotice() {
        val saved = savedCorrection()
        // The first matching condition, in this order, picks the notice: no reference, not signed
        // in, another account's reference, no players power, then ready to inspect.
        recoveryNotice = when {
            saved == null -> ""
            !approved -> "A saved correction reference is retained for recovery. It does not prevent requesting a sign-in code."
            !SignInState.mayInspect(saved, identityUuid) -> "A correction reference from another account is retained. Sign in as its original administrator to recover it; your signed-in dashboard is available."
            !can("players") -> "A saved administrator correction reference is retained. Its original authorized administrator must inspect it. It does not block your normal dashboard."
            else -> "A saved correction reference needs a server status check. Use Administration > Player lookup > Recover / inspect saved correction before starting a new correction."
        }
    }

    fun forget() {
        // Ignored while a request runs, so clearing the session cannot race a call still in
        // flight.
        if (busy) return
        clearSession()
        message = "Local sign-in removed. Any saved correction reference is retained, not applied or cancelled. You can request a new sign-in code. This does not revoke an old server connection."
    }

    fun refreshEvents() {
        request {
            // In demo mode the refresh rebuilds all sample data, not only the events.
            if (demo) { sampleData(); message = "Sample events refreshed locally."; return@request }
            events = objects(authed(json("operation" to "events")).getJSONArray("events"))
        }
    }

    fun saveEvent(body: JSONObject) {
        request {
            if (demo) error("Demo does not publish events. Connect your Owner account.")
            // The caller's body gains the operation, and authed adds the session keys to the same
            // object. The event list is reloaded after a successful save.
            val result = authed(body.put("operation", "save_event"))
            message = "Event saved, revision ${result.optString("revision")}. Configured server alerts are queued separately, not guaranteed delivered."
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
            // The demo detail is a copy of the first sample report with sample rank and body
            // fields added.
            report = if (demo) reports.first().let { JSONObject(it.toString()).put("group_title", "Sample rank").put("details_json", "{\"summary\":\"Sample private report body. No real player data is shown.\"}") }
            else authed(json("operation" to "report", "id" to id)).getJSONObject("report")
        }
    }

    fun closeReport() { report = null }
    fun lookup(query: String) = request {
        // Target changes are blocked while a correction reference is saved, so a pending
        // correction keeps the player it was made for.
        check(session.optString("job_id").isBlank()) { "Inspect or cancel the saved correction before changing targets." }
        check(query.trim().isNotEmpty()) { "Enter an exact Second Life username or avatar UUID." }
        target = null; revision = ""; playerText = ""; preview = null; jobId = ""
        if (demo) { matches = listOf(json("avatar_uuid" to "11111111-1111-4111-8111-111111111111", "display_name" to "Sample Resident")); message = "SAMPLE match; not a real registered player." }
        else matches = authed(json("operation" to "player", "action" to "lookup", "query" to query.trim())).optJSONArray("matches")?.let(::objects) ?: emptyList()
        if (matches.isEmpty()) message = "No exact match found. Try the avatar UUID."
    }

    fun selectPlayer(player: JSONObject) = request {
        check(session.optString("job_id").isBlank()) { "Inspect or cancel the saved correction before changing targets." }
        target = player; preview = null; jobId = ""; playerList = ""; playerPage = 0
        if (demo) { revision = "0"; playerText = "SAMPLE CHARACTER\nHP 100 / 100\nShield 25 / 25\nArmor 0\nInventory: Wood ×24; Scrap Metal ×10\nNo live data."; return@request }
        // The player is looked up again by UUID and must give exactly one match. The revision
        // captured here is what access sends later.
        val locked = authed(json("operation" to "player", "action" to "lookup", "query" to player.getString("avatar_uuid")))
        check(locked.optJSONArray("matches")?.length() == 1) { "Player no longer matches. Search again." }
        revision = locked.getString("revision")
        playerText = authed(json("operation" to "player", "action" to "stats", "target_uuid" to player.getString("avatar_uuid"))).lines()
    }

    fun playerSection(action: String, offset: Int = 0) = request {
        val selected = target ?: throw IllegalStateException("Select a player first.")
        val uuid = selected.getString("avatar_uuid")
        // Only list sections remember their action for paging; any other action clears playerList,
        // so page then does nothing.
        playerList = if (action in listOf("inventory", "supplies", "history")) action else ""
        // The offset is clamped: 1020 becomes 1000 and −20 becomes 0.
        playerPage = offset.coerceIn(0, 1000)
        if (demo) { playerText = "SAMPLE $action\nWood ×24\nScrap Metal ×10\nSupplies: food 5\nDemo never reads or writes a real account."; return@request }
        val payload = json("operation" to "player", "action" to action, "target_uuid" to uuid, "offset" to playerPage)
        playerText = lines(authed(payload))
    }
    /**
     * For example, playerPage 20 with delta −40 requests offset 0.
     */
    fun page(delta: Int) { if (playerList.isNotBlank()) playerSection(playerList, (playerPage + delta).coerceIn(0, 1000)) }

    fun previewCommand(command: String) = request {
        if (demo) throw IllegalStateException("Admin writes are disabled in sample mode.")
        if (!mayEditTarget()) throw IllegalStateException("Administrators cannot modify their own RPG account. Ask the Owner or another authorized administrator.")
        // Only one correction can be in progress: an open preview, a job id, or a saved reference
        // blocks a new one.
        if (preview != null || jobId.isNotBlank() || session.optString("job_id").isNotBlank()) {
            throw IllegalStateException("Finish, inspect or cancel the saved correction before starting another.")
        }
        val selected = target ?: throw IllegalStateException("Select a player first.")
        val uuid = selected.getString("avatar_uuid")
        val id = UUID.randomUUID().toString()
        // The reference is saved under a new random UUID before the preview call, so the id stays
        // recoverable if the app stops. A 422 refusal removes it; any other failure keeps it for
        // inspection.
        retainCorrection(session, CorrectionReference(id, identityUuid, session.optString("username")))
        vault.save(session.toString()); jobId = id; refreshRecoveryNotice()
        try {
            val payload = json("operation" to "player", "action" to "preview", "target_uuid" to uuid, "job_id" to id, "command" to command)
            preview = authed(payload); inspectedJobId = id
        } catch (error: ApiRefusal) { if (error.status == 422) { removeCorrection(); jobId = "" }; throw error }
        message = "Preview only. Read the before/after values and confirm explicitly to submit."
    }

    fun jobAction(action: String) = request {
        // The id comes from memory or from the stored session; if both are blank, the request
        // throws.
        val id = jobId.ifBlank { session.optString("job_id") }.ifBlank { throw IllegalStateException("No saved correction ID.") }
        jobId = id
        val saved = savedCorrection() ?: throw IllegalStateException("No saved correction reference.")
        if (!SignInState.mayInspect(saved, identityUuid)) throw IllegalStateException("This saved correction belongs to another account. Sign in as its original administrator to inspect it.")
        // Only the "job" inspection may run before inspectedJobId matches, so a confirm or cancel
        // needs an inspect earlier in the same run.
        if (action != "job" && inspectedJobId != id) throw IllegalStateException("Inspect the saved correction with the server before confirming or requesting cancellation.")
        val response = authed(json("operation" to "player", "action" to action, "job_id" to id))
        // The response is shown before the id check, so a mismatched reply is still visible while
        // the reference is kept.
        preview = response
        if (response.optString("job_id") != id) throw IllegalStateException("Correction response did not match the saved reference. Reference retained.")
        inspectedJobId = id
        // The reference is rewritten with the current administrator as actor and saved again.
        retainCorrection(session, saved.copy(actorUuid = identityUuid, actorUsername = session.optString("username")))
        vault.save(session.toString())
        // The target is replaced only by a valid UUID that differs from the one already selected.
        val actual = response.optString("target_uuid"); if (Rules.validUuid(actual) && target?.optString("avatar_uuid") != actual) target = json("avatar_uuid" to actual, "display_name" to "Saved correction target")
        message = "Correction status: ${response.optString("status", "see details")}. Queued does not mean delivered to the HUD."
        // A status that SignInState.terminalCorrection accepts removes the reference and clears
        // the working state, and the response is shown as text.
        if (SignInState.terminalCorrection(response.optString("status"))) { removeCorrection(); jobId = ""; inspectedJobId = ""; preview = null; playerText = lines(response) }
        refreshRecoveryNotice()
    }
    private fun removeCorrection() {
        session.remove("job_id"); session.remove("job_actor_uuid"); session.remove("job_actor_username")
        vault.save(session.toString()); refreshRecoveryNotice()
    }
    /**
     * Restoring runs the "job" inspection action, which also sets inspectedJobId for later confirm
     * or cancel.
     */
    fun restoreJob() { jobId = session.optString("job_id"); if (jobId.isNotBlank()) jobAction("job") else message = "No locally saved correction ID." }

    fun access(verb: String, reason: String, hours: Int = 24) = request {
        if (demo) throw IllegalStateException("Access writes are disabled in sample mode.")
        if (!mayEditTarget()) throw IllegalStateException("Administrators cannot modify their own RPG access.")
        // The hour range is checked only for suspend; other verbs still send hours, which defaults
        // to 24.
        if (verb == "suspend" && hours !in 1..720) throw IllegalStateException("Enter suspension hours from 1 to 720.")
        val selected = target ?: throw IllegalStateException("Select a player first.")
        val uuid = selected.getString("avatar_uuid")
        if (reason.isBlank() || revision.isBlank()) throw IllegalStateException("Inspect the player and enter a reason first.")
        val payload = json("operation" to "access", "target_uuid" to uuid, "revision" to revision, "verb" to verb, "reason" to reason, "hours" to hours)
        val response = authed(payload)
        // The revision is cleared, so another access change requires selecting the player again.
        playerText = lines(response); revision = ""
        message = "Access change saved. Refresh the selected player before another change. Updated in-world relays/HUDs are required to enforce it."
    }

}
