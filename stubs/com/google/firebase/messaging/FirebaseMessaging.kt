// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging needs Google's
// servers, which can't be had here): a token kept per install, handed out as a Task, and the
// auto-init flag. Only the members the app calls.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(context: Context) {
    private val store = context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)

    var isAutoInitEnabled: Boolean
        get() = store.getBoolean("auto_init", true)
        set(value) { store.edit().putBoolean("auto_init", value).apply() }

    val token: Task<String>
        get() = Tasks.forResult(
            synchronized(FirebaseMessaging::class.java) {
                store.getString("token", null) ?: "stand-in:${UUID.randomUUID()}".also { store.edit().putString("token", it).apply() }
            },
        )

    companion object {
        internal var context: Context? = null

        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(checkNotNull(context) { "FirebaseInitProvider has not started" })
    }
}
