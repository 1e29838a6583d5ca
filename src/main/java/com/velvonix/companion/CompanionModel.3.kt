package com.velvonix.companion

import android.app.Application
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class CompanionModel(application: Application) : AndroidViewModel(application) {
    private var lastUpdateCheck: Long? = null
    private var session: JSONObject = JSONObject()

    fun checkAppUpdate(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Only one check may run at a time. The flag is cleared in the finally block, so it is
        // cleared whatever way the check ends.
        if (updateChecking) return
        // Outside a forced check, at most one successful check runs per 24 hours. elapsedRealtime
        // is monotonic, so changing the wall clock cannot skip or extend this wait.
        if (!force && lastUpdateCheck?.let { now - it < 24 * 60 * 60 * 1000 } == true) return
        updateChecking = true
        viewModelScope.launch {
            try {
                val release = AppUpdates.fetch()
                // The previous release is cleared first, so only an AVAILABLE decision leaves an
                // update offered.
                availableUpdate = null; updateStatus = if (release == null) "No downloadable release has been published yet." else when (
                    UpdatePolicy.evaluate(
                        release = release, installedPackage = "com.velvonix.companion.test",
                        installedVersion = 21L, deviceApiLevel = Build.VERSION.SDK_INT,
                    )
                ) {
                    UpdateDecision.AVAILABLE -> { availableUpdate = release; "Version ${release.versionName} is ready to download." }
                    UpdateDecision.CURRENT -> "You have the current companion version."
                    UpdateDecision.UNSUPPORTED -> "Version ${release.versionName} needs Android API ${release.minSdk} or newer. Your installed app can still be used."
                }
                // The timestamp is set only on success. The failure path backdates it instead.
                lastUpdateCheck = SystemClock.elapsedRealtime()
            } catch (_: Exception) {
                updateStatus = "Could not check for updates. Check your connection and try again."
                // Allow another attempt after 15 minutes instead of a full day.
                lastUpdateCheck = SystemClock.elapsedRealtime() - 24 * 60 * 60 * 1000 + 15 * 60 * 1000
            } finally { updateChecking = false }
        }
    }
    var identityName by mutableStateOf<String?>(null); private set
    var identityUuid by mutableStateOf<String?>(null); private set
    var identityRole by mutableStateOf<String?>(null); private set
    var recoveryNotice by mutableStateOf<String?>(null); private set
    var capabilities by mutableStateOf(JSONObject()); private set
    var websiteProfile by mutableStateOf<JSONObject?>(null); private set
    var romanEligible by mutableStateOf(false); private set
    var canViewRomanActivity by mutableStateOf(false); private set
    var romanMembers by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var romanActivityLoaded by mutableStateOf(false); private set

    fun refreshRomanActivity() = request { loadRomanActivity(eligibilityOnly = false) }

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
            // Any other failure is swallowed during an eligibility-only read, leaving all current
            // state unchanged.
            if (!eligibilityOnly) throw failure
            return
        }
        websiteProfile = response.optJSONObject("profile")
        romanEligible = response.optBoolean("eligible")
        // getJSONArray throws when "members" is missing. Because it sits outside the try, that
        // error propagates in both modes.
        val members = response.getJSONArray("members").objects()
        // Visibility is only kept as it was when an eligibility-only reply omits the flag. Without
        // the flag, it is inferred from any member carrying "active_days".
        if (response.has("can_view_activity") || !eligibilityOnly) {
            canViewRomanActivity = romanEligible && response.optBoolean("can_view_activity", members.any { it.has("active_days") })
        }
        // An eligibility-only read of an eligible member leaves the activity list untouched.
        if (!romanEligible || !eligibilityOnly) {
            romanMembers = members
            // If the member is ineligible, the list is replaced and marked not loaded.
            romanActivityLoaded = romanEligible
        }
    }
    var rpgRegistered by mutableStateOf(false)
        private set
    var characters by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var characterMessage by mutableStateOf<String?>(null)
        private set
    fun can(power: String): Boolean = approved && !demo && capabilities.optBoolean(power)
    fun mayEditTarget(): Boolean = Rules.mayEditPlayer(identityRole, identityUuid, target?.optString("avatar_uuid").orEmpty())
    fun pendingUsername(): String = session.optString("username")
    var code by mutableStateOf<String?>(null); private set
    var sessionId by mutableStateOf<String?>(null); private set
    var events by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var reports by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var report by mutableStateOf<JSONObject?>(null); private set
    var matches by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var target by mutableStateOf<JSONObject?>(null); private set
    var playerText by mutableStateOf<String?>(null); private set
    var preview by mutableStateOf<JSONObject?>(null); private set
    var jobId by mutableStateOf<String?>(null); private set
    private var pushPreferences: JSONObject = JSONObject()
    /**
     * The string round trip hands out a copy, so callers cannot mutate the stored preferences.
     */
    fun savedPushPreferences(): JSONObject = JSONObject(pushPreferences.toString())
    var pushStatus by mutableStateOf<String?>(null); private set
    var notices by mutableStateOf<List<JSONObject>>(emptyList()); private set

}
