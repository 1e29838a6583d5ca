package com.velvonix.companion

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import org.json.JSONArray
import org.json.JSONObject

class CompanionModel(app: Application) : AndroidViewModel(app) {
    private val vault = SessionVault(app)
    private val api = MobileApi()
    private var session = JSONObject()
    var demo by mutableStateOf(false); private set
    var approved by mutableStateOf(false); private set
    var busy by mutableStateOf(false); internal set
    var message by mutableStateOf(""); internal set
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
    private var availableUpdate by mutableStateOf<String?>(null)
    private var updateChecking by mutableStateOf(false)
    private var updateStatus by mutableStateOf("Updates are checked when the app opens.")
    private var identityName by mutableStateOf("")
    private var identityUuid by mutableStateOf("")
    private var identityRole by mutableStateOf("member")
    private var recoveryNotice by mutableStateOf("")
    private var inspectedJobId = ""
    private var capabilities by mutableStateOf(JSONObject())
    private var websiteProfile by mutableStateOf<JSONObject?>(null)
    private var romanEligible by mutableStateOf(false)
    private var canViewRomanActivity by mutableStateOf(false)
    private var romanMembers by mutableStateOf<List<JSONObject>>(emptyList())
    private var romanActivityLoaded by mutableStateOf(false)
    private var rpgRegistered by mutableStateOf(false)
    private var characters by mutableStateOf<List<JSONObject>>(emptyList())
    private var characterMessage by mutableStateOf("")
    private var code by mutableStateOf("")
    var sessionId by mutableStateOf(""); private set
    private var events by mutableStateOf<List<JSONObject>>(emptyList())
    private var reports by mutableStateOf<List<JSONObject>>(emptyList())
    private var report by mutableStateOf<JSONObject?>(null)
    private var matches by mutableStateOf<List<JSONObject>>(emptyList())
    private var target by mutableStateOf<JSONObject?>(null)
    private var playerText by mutableStateOf("")
    private var preview by mutableStateOf<JSONObject?>(null)
    private var jobId by mutableStateOf("")
    private var revision = ""
    private val push = PushStore(app)
    private var pendingNotice = ""
    /**
     * Set in init from stored preferences, so it has a value before any method runs.
     */
    private var pushPreferences: JSONObject
    private var pushStatus by mutableStateOf("Choose your notifications, then enable them on this phone.")
    private var notices by mutableStateOf<List<JSONObject>>(emptyList())
    private var playerPage by mutableIntStateOf(0)
    private var playerList by mutableStateOf("")

    init {
        val preferences = push.read()
        // Any preference missing from storage falls back to on, and the reminder falls back to 15
        // minutes.
        pushPreferences = json(
            "reports" to preferences.optBoolean("reports", true),
            "events" to preferences.optBoolean("events", true),
            "jobs" to preferences.optBoolean("jobs", true),
            "tickets" to preferences.optBoolean("tickets", true),
            "reminder_minutes" to preferences.optInt("reminder_minutes", 15),
        )
        // If the stored text is not valid JSON, session stays empty and sessionId stays blank, so
        // the poll below never runs and only the message is shown.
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

    fun loadAdminIms(before: Long? = null) = request {
        val response = authed(json("operation" to "admin_im_list", "before" to before))
        // A response without "ims" clears the list instead of failing.
        adminIms = objects(response.optJSONArray("ims") ?: JSONArray())
        adminImsMore = response.optBoolean("more")
    }

    fun replyAdminIm(id: Long, reply: String, done: () -> Unit) = request {
        authed(json("operation" to "admin_im_reply", "id" to id, "message" to reply))
        notice("RomanNexus sent the reply.")
        // done is reached only after the reply request and the notice, so it is not called if the
        // request throws.
        done()
    }

    /**
     * The default id of 0 loads the list of applications.
     */
    fun loadAdminRecruitment(id: Long = 0) = request {
        fetchAdminRecruitment(id)
    }

    private suspend fun fetchAdminRecruitment(id: Long) {
        val response = authed(json("operation" to "admin_recruitment", "id" to id))
        // Only id 0 replaces the application list, so opening one application keeps the list
        // already shown. With id 0 the response must carry an "applications" array.
        if (id == 0L) adminApplications = objects(response.getJSONArray("applications"))
        adminApplication = response.optJSONObject("application")
        // Fields are always replaced, and become empty when the response has none, so no fields
        // from an earlier application linger.
        adminApplicationFields = response.optJSONArray("fields") ?: JSONArray()
        // The screen switches only after every value above is set, so the page never opens on
        // half-loaded data.
        screen = "Recruitment"
    }
}
