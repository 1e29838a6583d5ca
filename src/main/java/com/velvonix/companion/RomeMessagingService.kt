/*
 * Turns Firebase callbacks into WorkManager jobs instead of doing network work inside the service.
 * A new token schedules PushRegisterWorker, and a data message schedules PushReceiveWorker keyed
 * by its notification ID. Both jobs need a connected network, carry the rome_push tag that
 * PushStore.stop() cancels, and are skipped when alerts are inactive.
 */
package com.velvonix.companion

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit

class RomeMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        if (!PushStore(this).active()) return
        val work = OneTimeWorkRequestBuilder<PushRegisterWorker>()
            .addTag("rome_push")
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // REPLACE cancels any pending refresh, so only the newest token's registration runs.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "rome_token_refresh",
            ExistingWorkPolicy.REPLACE,
            work,
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The only string carried from the wake-up is an opaque notification
        // ID.
        val notificationId = message.data["notification_id"] ?: return
        if (!Rules.validUuid(notificationId) || !PushStore(this).active()) return
        val work = OneTimeWorkRequestBuilder<PushReceiveWorker>()
            .addTag("rome_push")
            .setInputData(workDataOf("notification_id" to notificationId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        // KEEP with a name built from the ID means a repeated delivery of the same notification is
        // ignored while the first job is still unfinished.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "rome_notice_$notificationId",
            ExistingWorkPolicy.KEEP,
            work,
        )
    }
}
