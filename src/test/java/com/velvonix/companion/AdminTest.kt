/*
 * Robolectric UI tests of the admin tools, run through MainActivity against a WebsiteStub rule.
 * Each test signs in with the shared signIn helper, moves around with go, tap and type, and checks
 * visible text. After actions that reach the website, it waits on the model with idle. The tests
 * cover the reports inbox, player lookup and paging, a correction recovered by a new model after
 * recreation, the suspension-hours check, and the absence of admin tools for a member.
 */
package com.velvonix.companion

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * Order 0 puts the stub outside the activity rule, so it is running before MainActivity
     * launches.
     */
    @get:Rule(order = 0) val site = WebsiteStub()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches by substring and takes the first hit, because the same text may sit in several
     * nodes.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().assertExists()
    /**
     * Replaces the field's whole text, so a value typed earlier does not remain.
     */
    private fun replace(field: String, text: String) = rule.onNodeWithText(field, substring = true).performScrollTo().performTextReplacement(text)

    /**
     * Signs in as aurelia.resident and opens Marcus's record, leaving the player screen ready for
     * the tests that follow.
     */
    private fun marcus(): CompanionModel {
        val vm = signIn(rule, site, "aurelia.resident")
        rule.go("Players")
        rule.type("Username or avatar UUID", "marcus.resident")
        rule.tap("Look up player")
        // Taps the lookup result whose text starts with the display name and separator.
        rule.tap("Marcus Resident ·", substring = true)
        return vm
    }

    // The reports list, one report's detail fields, back to the list.
    @Test fun reportsInbox() {
        val vm = signIn(rule, site, "aurelia.resident")
        rule.go("Inbox")
        rule.idle(vm)
        has("Griefing at the harbor")
        rule.onAllNodesWithText("Open report").onFirst().performScrollTo().performClick()
        rule.idle(vm)
        has("RPT-0001 · Citizens · new"); has("Summary: Repeated insults in local chat."); has("Involved: Marcus Resident")
        rule.tap("Back to reports")
        // Back must remove the detail fields, not just add the list again.
        rule.onNodeWithText("Summary:", substring = true).assertDoesNotExist()
        has("Griefing at the harbor")
    }

    // Lookup, stats, inventory paged ten at a time, history.
    @Test fun playerLookupAndSections() {
        marcus()
        has("Level 6 · XP 760 · Credits 295")
        rule.tap("Show inventory")
        // Thirteen items at ten a page give pages 1-10 and 11-13.
        has("Items 1-10 of 13")
        rule.tap("Next 10")
        has("Salt ×9"); has("Items 11-13 of 13")
        rule.tap("Previous 10")
        has("Items 1-10 of 13")
        rule.tap("Show history")
        // Fourteen history entries open on their first page of ten.
        has("Entries 1-10 of 14")
    }

    // Preview, inspect, confirm to a terminal state; a saved correction recovered by a new model.
    @Test fun correctionFlowAndRecovery() {
        marcus()
        rule.type("Command", "add 2 Wood")
        rule.tap("Preview correction")
        // The preview shows before and after values: 30 plus 2 is 32.
        has("Wood: 30 → 32")
        rule.tap("Inspect")
        rule.tap("Confirm")
        has("Completed for Marcus Aurelius Cotta")
        // Once the correction has reached a terminal state, Confirm is gone.
        rule.onNodeWithText("Confirm").assertDoesNotExist()
        replace("Command", "remove 1 Stone")
        rule.tap("Preview correction")
        // A new model, as at the next start, finds the reference the vault kept.
        rule.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        // After recreation the provider gives the fresh model, which must find the preview left
        // pending by the old one.
        val vm = ViewModelProvider(rule.activity)[CompanionModel::class.java]
        rule.idle(vm)
        rule.go("Players")
        has("needs a server status check")
        rule.tap("Recover / inspect saved correction")
        has("Stone: 20 → 19")
        rule.tap("Cancel")
        has("Correction cancelled. Nothing was changed.")
        // Cancelling the recovered correction leaves no recovery notice.
        assertEquals("", vm.recoveryNotice)
    }

    // Suspension hours pass Rules.suspensionHours before access() may run.
    @Test fun accessSuspension() {
        marcus()
        rule.type("Reason", "Spam in chat")
        // 800 hours is rejected by the shared hours rule and 48 is accepted, which the Suspend
        // button's enabled state shows.
        replace("Suspension hours", "800")
        rule.onNodeWithText("Suspend").assertIsNotEnabled()
        replace("Suspension hours", "48")
        rule.onNodeWithText("Suspend").assertIsEnabled()
        rule.tap("Suspend")
        has("Marcus Resident: access is now suspended until")
    }

    // An admin reaches the tools and the push service details; a member has no Admin.
    @Test fun adminScreen() {
        val vm = signIn(rule, site, "aurelia.resident")
        rule.go("Admin")
        rule.tap("Check push service")
        has("Service details:"); has("Stand-in sender")
        rule.tap("Reports inbox")
        // These Admin buttons work by switching vm.screen.
        assertEquals("Inbox", vm.screen)
        rule.go("Admin")
        rule.tap("Recruitment applications")
        assertEquals("Recruitment", vm.screen)
    }

    @Test fun memberSeesNoAdmin() {
        val vm = signIn(rule, site, "livia.resident")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNode(hasText("Administration") and hasClickAction()).assertDoesNotExist()
        // Setting the screen directly skips the menu; the admin content must still be withheld.
        rule.runOnIdle { vm.screen = "Admin" }
        rule.onNodeWithText("Check push service").assertDoesNotExist()
    }
}
