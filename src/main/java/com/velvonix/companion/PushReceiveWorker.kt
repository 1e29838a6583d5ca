/*
 * Handles one push notice per run. It reads notification_id from the input data, fetches the
 * notice with push_get, posts a system notification and then confirms it with push_ack. PushStore
 * gates the work before and after the fetch, and a 401 refusal calls its stop. Server errors and
 * other failures are retried for a limited number of attempts.
 */
package com.velvonix.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PushReceiveWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = PushStore(applicationContext)
        // A missing id fails the run, while a malformed id ends it as success so that it is never
        // retried.
        val notificationId = inputData.getString("notification_id") ?: return Result.failure()
        if (!Rules.validUuid(notificationId)) return Result.success()
        if (!store.active()) return Result.success()
        return try {
            val api = MobileApi()
            val response = api.call(pushAuth(applicationContext, json(
                "operation" to "push_get",
                "notification_id" to notificationId,
            )))
            // Push was turned off meanwhile, or the notice was already handled: nothing to show or acknowledge.
            if (!store.active() || response.optBoolean("acknowledged")) return Result.success()
            // On API 33 and later, posting needs the runtime notification permission. Without it
            // the run ends with no acknowledgement.
            if (Build.VERSION.SDK_INT >= 33 &&
                applicationContext.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return Result.success()
            val manager = applicationContext.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel("rome_remote", "Harbor Point updates", NotificationManager.IMPORTANCE_DEFAULT),
            )
            if (!manager.areNotificationsEnabled()) return Result.success()
            val launch = Intent(applicationContext, MainActivity::class.java)
                .putExtra("notification_id", notificationId)
                .setAction("com.velvonix.companion.NOTICE.$notificationId")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The request code comes from the id, and the action is unique to each notice.
            // Together they give each notice its own PendingIntent, so FLAG_UPDATE_CURRENT cannot
            // overwrite another notice's extra.
            val activity = PendingIntent.getActivity(
                applicationContext,
                notificationId.hashCode(),
                launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val title = PushText.forKind(response.optString("kind"))
            // Tagging by notice id with a fixed id of 1 means a repeated run replaces the same
            // notification. Because alerting happens only once, that repeat does not sound again.
            manager.notify(
                notificationId,
                1,
                Notification.Builder(applicationContext, "rome_remote")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title.first)
                    .setContentText(title.second)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setContentIntent(activity)
                    .build(),
            )
            // The acknowledgement comes only after posting. If it fails, the generic handler
            // retries the whole run, and the notice is fetched and shown again under the same tag.
            api.call(pushAuth(applicationContext, json(
                "operation" to "push_ack",
                "notification_id" to notificationId,
            )))
            Result.success()
        } catch (error: ApiRefusal) {
            if (error.status == 401) {
                store.stop()
                Result.success()
            } else if (error.status >= 500 && runAttemptCount < 5) {
                Result.retry()
            } else {
                Result.success()
            }
        } catch (error: Exception) {
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }
}
