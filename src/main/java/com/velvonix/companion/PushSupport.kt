/*
 * Adds session_id, proof and device_id to an outgoing push request body, throwing
 * IllegalStateException when alerts are inactive or no session is saved.
 */
package com.velvonix.companion

import android.content.Context
import org.json.JSONObject

internal fun pushAuth(context: Context, body: JSONObject): JSONObject {
    check(PushStore(context).active()) { "Remote alerts are not enabled for this session" }
    val session = SessionVault(context).load()
        ?.let(::JSONObject) ?: error("No approved session")
    return body
        .put("session_id", session.getString("session_id"))
        .put("proof", session.getString("proof"))
        .put("device_id", PushStore(context).id())
}
