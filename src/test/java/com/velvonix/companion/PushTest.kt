/*
 * Robolectric tests of push alerts: enabling and saving preferences from Setup, opening a screen
 * from an alert, and receiving an alert through the messaging service. Background work runs under
 * WorkManager's test driver. runWork finds the single unique work with a name, marks its
 * constraints met, and waits until it finishes. The notification id comes from the stub's printed
 * output, taken as the last space-separated word.
 */
package com.velvonix.companion

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule(order = 0) val site = WebsiteStub()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun runWork(name: String) {
        // single() fails the test if none or several jobs share the name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        settle { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state.isFinished }
    }

    @Test fun notificationSettingsEnableSaveTestAndDisable() {
        // Granting the permission lets the posting path run.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = signIn(rule, site, "aurelia.resident")
        rule.go("Setup")
        rule.onNodeWithText("Alerts").performClick()
        // The assertion below expects this switch to turn the events category off.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.tap("Enable on this phone")
        assertEquals("Notification preferences saved. You'll receive the updates you've chosen on this phone.", vm.pushStatus)
        // Enabling also saves the phone's registration and the chosen switches locally.
        assertTrue(PushStore(app).active())
        assertEquals(false, PushStore(app).read().getBoolean("events"))
        // Save preferences keeps the switches changed after enabling.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.tap("Save preferences")
        assertFalse(vm.savedPushPreferences().getBoolean("tickets"))
        assertTrue(vm.pushStatus.startsWith("Notifications are enabled on this phone.\nService details: "))
        rule.tap("Send me a test alert")
        site.printed("push to stand-in:")
        // Disabling must clear the local store as well as report the website result.
        rule.tap("Disable this phone and delete my tokens")
        assertEquals("Alerts disabled on this phone and on the website.", vm.pushStatus)
        assertFalse(PushStore(app).active())
    }

    @Test fun aTappedAlertOpensItsScreen() {
        val vm = signIn(rule, site, "aurelia.resident")
        rule.runOnIdle { vm.enablePush() }
        rule.idle(vm)
        // Posting a recruitment application on the stub triggers a push to the enabled phone.
        site.post("recruitment.php", "avatar_name=Titus+Resident&timezone=UTC")
        val id = site.printed("push to ").substringAfterLast(' ')
        // From the alert inbox.
        rule.go("Notifications")
        rule.tap("Refresh notifications")
        rule.tap("Mark read")
        // Marking the alert read opens its target screen.
        assertEquals("Recruitment", vm.screen)
        rule.onNodeWithText("Titus Resident").assertExists()
        // From the notification: it starts MainActivity, which resumes the session and opens it.
        val started = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("notification_id", id)).setup()
        val next = ViewModelProvider(started.get())[CompanionModel::class.java]
        // Waits both for the screen switch and for the session resume to finish loading.
        settle { next.screen == "Recruitment" && !next.busy }
        // The opened application is the one the alert points to.
        assertEquals(3L, next.adminApplication!!.getLong("id"))
        // The extra activity is torn down so it does not outlive the test.
        started.pause().stop().destroy()
    }

    @Test fun aReceivedAlertIsPostedAcknowledgedAndANewTokenReRegistered() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = signIn(rule, site, "aurelia.resident")
        rule.runOnIdle { vm.enablePush() }
        rule.idle(vm)
        rule.runOnIdle { vm.sendPushTest() }
        rule.idle(vm)
        val id = site.printed("push to ").substringAfterLast(' ')
        // The service is built directly, so messages can be delivered by calling it.
        val service = Robolectric.buildService(RomeMessagingService::class.java).create().get()
        val manager = app.getSystemService(NotificationManager::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("notification_id" to id)))
        // Each received id is handled as unique work named after it.
        runWork("rome_notice_$id")
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Lakeside — notification check", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(id, shadowOf(posted.contentIntent).savedIntent.getStringExtra("notification_id"))
        // Acknowledged: the same notice delivered again is not shown again.
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage(mapOf("notification_id" to id)))
        runWork("rome_notice_$id")
        // The second delivery of the same id posts nothing.
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        val expiry = PushStore(app).read().getLong("expires_epoch")
        // Waits just over a second before renewal, so the check for a later expiry can pass.
        Thread.sleep(1100)
        service.onNewToken("renewed")
        // A new token schedules its own unique work, which must renew the stored registration.
        runWork("rome_token_refresh")
        assertTrue(PushStore(app).active() && PushStore(app).read().getLong("expires_epoch") > expiry)
    }
}
