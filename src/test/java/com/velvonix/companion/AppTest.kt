/*
 * Robolectric end-to-end tests of the main app flows: the opening screen and menu, code sign-in,
 * website approval, sample mode, account actions, updates and appearance. vm is a getter, so each
 * use fetches whichever model the activity currently holds, which matters after recreation. opened
 * reads the next intent Robolectric recorded for the activity. That lets the tests check what
 * openLink launched without any browser present.
 */
package com.velvonix.companion

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val site = WebsiteStub()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so it never keeps a model from before a recreate.
     */
    private val vm get() = ViewModelProvider(rule.activity)[CompanionModel::class.java]

    /**
     * Requires a click action, so only menu entries match, not screen titles with the same words.
     */
    private fun menu(screen: String) = rule.onNode(hasText(PublicCopy.screen(screen)) and hasClickAction())
    private fun opened(url: String) = assertEquals(url, shadowOf(rule.activity).nextStartedActivity.dataString)

    @Test fun opensOnTheRadioWithEveryScreenInReach() {
        assertEquals("Radio", vm.screen)
        // The update check ran at open.
        settle { !vm.updateChecking }
        assertEquals("Version 0.9.1 is ready to download.", vm.updateStatus)
        rule.onNodeWithContentDescription("Menu").performClick()
        menu("Sign in").assertExists()
        // Before sign-in the menu offers Sign in but no Admin entry.
        menu("Admin").assertDoesNotExist()
        menu("Setup").performClick()
        rule.onNodeWithText("Settings").assertExists()
        signIn(rule, site, "aurelia.resident")
        rule.onNodeWithContentDescription("Menu").performClick()
        // An admin account must reach all seventeen screens from the menu.
        listOf("Radio", "Home", "RPG", "Characters", "Inventory", "Quests", "Roman Activity", "Events", "Inbox", "Players", "Admin",
            "RomanNexus IMs", "Recruitment", "Support", "Help", "Notifications", "Setup").forEach { menu(it).assertExists() }
        // Scrolled first, since the last entries may lie below the visible part of the menu.
        menu("Admin").performScrollTo().performClick()
        assertEquals("Admin", vm.screen)
        rule.onNodeWithText("Administration").assertExists()
    }

    @Test fun signsInWithACodeAndResumesTheSession() {
        rule.go("Sign in")
        rule.type("Second Life username", "livia.resident")
        rule.tap("Send code")
        // The stub reports the code it issued for this username.
        rule.type("Sign-in code", site.code("livia.resident"))
        rule.tap("Verify code")
        assertTrue(vm.approved)
        assertEquals("Home", vm.screen)
        // A new model (the next start) resumes the saved session.
        val next = CompanionModel(rule.activity.application)
        settle { next.approved }
        assertEquals("Livia Resident", next.identityName)
    }

    @Test fun connectsWithWebsiteApproval() {
        rule.go("Sign in")
        rule.tap("Connect with website approval")
        // The shown code must match the model's.
        rule.onNodeWithText("Your code: ${vm.code}").assertExists()
        rule.tap("Check approval")
        // Checking before the website approves leaves the phone unapproved.
        assertFalse(vm.approved)
        val first = vm.sessionId
        rule.tap("Retry connection")
        // Retry must start a new session, with a new id.
        assertNotEquals(first, vm.sessionId)
        rule.tap("Open website approval")
        // The launched intent carries exactly the approval URL built from the current session id.
        opened(Rules.safeApprovalUrl(vm.sessionId))
        // Approval is granted on the stub for the newest session, then checked again from the
        // phone.
        site.approve(vm.sessionId, "livia.resident")
        rule.tap("Check approval")
        assertTrue(vm.approved)
        rule.onNodeWithText("Livia Resident").assertExists()
    }

    @Test fun sampleModeFillsTheScreens() {
        rule.go("Sign in")
        rule.tap("Use sample mode")
        assertTrue(vm.demo)
        assertEquals("Home", vm.screen)
        assertEquals(2, vm.characters.size)
        assertEquals(1, vm.events.size)
        assertEquals(1, vm.reports.size)
        // In sample mode, any query returns the one sample match.
        rule.runOnIdle { vm.lookup("anyone") }
        rule.idle(vm)
        assertEquals("Sample Resident", vm.matches.single().optString("display_name"))
    }

    @Test fun accountRefreshSignOutForgetAndRecoveryNotice() {
        signIn(rule, site, "aurelia.resident")
        // A correction in progress leaves a saved reference, which the recovery notice reports.
        listOf<() -> Unit>({ vm.lookup("marcus.resident") }, { vm.selectPlayer(vm.matches.single()) }, { vm.previewCommand("set level 7") })
            .forEach { rule.runOnIdle(it); rule.idle(vm) }
        rule.go("Setup")
        rule.tap("Refresh account")
        // Refresh ends with a message; the next line returns to Setup because the refresh also
        // moves to Home.
        assertEquals("Account refreshed.", vm.message)
        // A refreshed identity leaves Setup for Home, as a new sign-in does.
        rule.go("Setup")
        // The pending preview left a recovery notice, which Setup must show.
        rule.onNodeWithText(vm.recoveryNotice).assertExists()
        // The raw saved session is read before sign-out, so its id and proof can be replayed
        // afterwards.
        val old = JSONObject(SessionVault(rule.activity).load()!!)
        rule.tap("Sign out")
        assertFalse(vm.approved)
        // The website refuses the revoked session.
        val refused = runCatching { runBlocking { MobileApi().call(JSONObject().put("operation", "profile").put("session_id", old.getString("session_id")).put("proof", old.getString("proof"))) } }
        // The replay must fail with ApiRefusal and status 401.
        assertEquals(401, (refused.exceptionOrNull() as ApiRefusal).status)
        // After sign-out the notice still reports the kept correction reference.
        rule.onNodeWithText("A saved correction reference is retained for recovery.", substring = true).assertExists()
        rule.tap("Forget on this phone")
        assertTrue(vm.message.startsWith("Local sign-in removed."))
        // Forgetting clears the session id from the model.
        assertEquals("", vm.sessionId)
    }

    @Test fun updatePanelOffersTheRelease() {
        rule.go("Setup")
        rule.onNodeWithText("Updates").performClick()
        rule.tap("Check for updates")
        settle { !vm.updateChecking }
        rule.onNodeWithText("Version 0.9.1 is ready to download.").assertExists()
        rule.tap("Download version 0.9.1")
        opened("https://updates.example/companion-0.9.1.apk")
    }

    @Test fun appearanceIsSavedAndRestored() {
        rule.go("Setup")
        rule.onNodeWithText("Appearance").performClick()
        rule.onNodeWithText(Appearance.Noir.label).performScrollTo().performClick()
        // The choice is stored under "theme" in the "companion" preferences, by the enum entry's
        // name.
        assertEquals("Noir", rule.activity.getSharedPreferences("companion", 0).getString("theme", null))
        rule.activityRule.scenario.recreate()
        // After recreation the saved appearance is read back and shown as selected.
        rule.onNodeWithText(Appearance.Noir.label).assertIsSelected()
    }
}
