package com.velvonix.companion

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

class CompanionModel(app: Application) : AndroidViewModel(app) {
    private val vault = SessionVault(app)
    private val push = PushStore(app)
    private val api = MobileApi { message = "The app could not reach the website. Check your connection and try again." }
    /**
     * Missing or unparsable vault contents fall back to an empty session instead of failing
     * construction.
     */
    private var session = vault.load()?.runCatching { JSONObject(this) }?.getOrNull() ?: json()

    private var pendingNotice = session.optString("notice_key")

    private suspend fun openConnection() {
        // Only the SHA-256 hex of the proof goes out here; the raw proof is sent later by poll, so
        // the two requests can be matched against each other.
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
        // An unapproved answer changes only the message, so poll can be repeated.
        if (!response.optBoolean("approved")) {
            message = "Waiting for approval on the real website."
            return@request
        }
        approved = true

        // Demo and player data from before sign-in are cleared so they never mix with the approved
        // account's data.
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
        loadRomanActivity(true)
        loadCharacters()
        // pendingNotice is read once at construction, so a notice stored after that is not
        // resolved here.
        if (pendingNotice.isNotBlank()) resolveNotice()
    }

    private fun applyIdentity(value: JSONObject) {
        identityName = value.optString("name")
        identityUuid = value.optString("avatar_uuid")
        identityRole = value.optString("role", "member")
        capabilities = value.optJSONObject("capabilities") ?: JSONObject()
        // A missing capabilities object reads as false, which drops any loaded reports.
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
        // 32 random bytes give a 64-character hex proof.
        val prepared = SignInState.prepare(previous, username, approved) {
            ByteArray(32).also(SecureRandom()::nextBytes)
                .joinToString("") { "%02x".format(it) }
        }
        // A pending code sign-in with the same proof is reused; anything else starts a fresh session.
        if (prepared.proof == previous.proof && previous.type == "sl_code") {
            session.put("username", prepared.username).put("authenticated", false)
        } else {
            // A new proof invalidates the old session, so push, private state and the old session
            // id are discarded first.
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
        // The new proof is saved before the network call, so it survives if the call throws and
        // retryConnection can still find it.
        vault.save(session.toString())
        refreshRecoveryNotice()
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(session.getString("proof").toByteArray())
            .joinToString("") { "%02x".format(it) }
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

}
