/*
 * Re-registers the current Firebase messaging token with the server in the background. It does
 * nothing when PushStore reports alerts inactive, signs the request through pushAuth, sends it
 * with MobileApi, and saves the returned expiry only if the push session is unchanged. A 401
 * refusal switches alerts off, while server errors and other exceptions retry until five attempts
 * have run.
 */
package com.velvonix.companion

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

class PushRegisterWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = PushStore(applicationContext)
        if (!store.active()) return Result.success()
        return try {
            val session = store.read()
            val token = FirebaseMessaging.getInstance().token.await()
            val body = pushAuth(
                applicationContext,
                json(
                    "operation" to "push_token",
                    "token" to token,
                ),
            )
            val response = MobileApi().call(body)
            // Comparing the serialized JSON keeps a session that stop() or another write changed
            // during the request from being overwritten with stale data.
            if (store.active() && store.read().toString() == session.toString()) {
                store.write(session.put("expires_epoch", response.getLong("expires_epoch")))
            }
            Result.success()
        } catch (refusal: ApiRefusal) {
            when {
                refusal.status == 401 -> {
                    store.stop()
                    Result.success()
                }
                refusal.status >= 500 && runAttemptCount < 5 -> Result.retry()
                else -> Result.failure()
            }
        } catch (e: Exception) {
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }
}
