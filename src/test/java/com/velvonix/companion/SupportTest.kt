package com.velvonix.companion

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule(order = 0) val site = WebsiteStub()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun open(ticket: String, vm: CompanionModel) {
        // The nth "Open conversation" button is assumed to match the nth ticket in supportTickets;
        // an unknown ticket gives index −1 and fails.
        rule.onAllNodes(hasText("Open conversation"))[vm.supportTickets.indexOfFirst { it.getString("ticket_id") == ticket }].performScrollTo().performClick()
        rule.idle(vm)
    }

    /**
     * Robolectric removes the intent from its queue when reading it, so each call sees the next
     * started activity, or null.
     */
    private fun opened() = shadowOf(rule.activity.application).nextStartedActivity?.dataString

    @Test fun memberTicketsConversationsNewTicketAndReply() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = signIn(rule, site, "livia.resident")
        rule.go("Support")
        rule.tap("Turn on ticket notifications")
        // Turning the notifications on must both set the tickets flag and make the store active.
        assertTrue(PushStore(rule.activity).read().getBoolean("tickets") && PushStore(rule.activity).active())
        rule.tap("Contact via website")
        assertEquals("https://guild.companion.example/support.php", opened())
        // The first page holds 5 tickets, and pages count from 0.
        assertEquals(5, vm.supportTickets.size)
        rule.tap("Next")
        assertEquals(1, vm.supportPage)
        rule.tap("Previous")
        assertEquals(0, vm.supportPage)
        rule.tap("Next")
        // Ticket 1001 is opened from the second page.
        open("1001", vm)
        rule.tap("Older messages")
        assertEquals(1, vm.supportDetail!!.getInt("message_page"))
        rule.tap("Previous messages")
        rule.type("Message", "Still locked, sorry.")
        rule.tap("Then set status to", substring = true)
        rule.tap("Waiting for a reply")
        rule.tap("Send reply")
        // The newest post is last in the array.
        assertEquals("Still locked, sorry.", vm.supportDetail!!.getJSONArray("posts").let { it.getJSONObject(it.length() - 1).getString("body") })
        assertEquals("waiting", vm.supportDetail!!.getJSONObject("ticket").getString("status"))
        rule.tap("Back to conversations")
        rule.tap("New support ticket")
        rule.type("Subject", "Lost my horse")
        rule.type("Message", "It ran off near the forum.")
        rule.tap("Submit ticket")
        assertEquals("Lost my horse", vm.supportDetail!!.getJSONObject("ticket").getString("subject"))
        rule.tap("Manage notification channels")
        assertEquals("Notifications", vm.screen)
    }

    @Test fun aRefusedReplyKeepsTheDraftAndA401SignsOut() {
        val vm = signIn(rule, site, "livia.resident")
        rule.go("Support")
        rule.tap("Next")
        open("1001", vm)
        // The same account replies on the website meanwhile, then signs this session out there.
        val saved = JSONObject(SessionVault(rule.activity).load()!!)
        // Reuses the app's saved session id and proof, so the API treats these calls as the same
        // signed-in session.
        fun website(vararg body: Pair<String, Any?>) = runBlocking { MobileApi().call(json(*body).put("session_id", saved.getString("session_id")).put("proof", saved.getString("proof"))) }
        // The revision is taken from the open ticket, so this reply succeeds and leaves the app
        // holding an outdated revision.
        website("operation" to "support_reply", "ticket_id" to "1001", "revision" to vm.supportDetail!!.getJSONObject("ticket").getInt("revision"), "body" to "From the website.", "status" to "open", "request_id" to "web")
        rule.type("Message", "From the app.")
        rule.tap("Send reply")
        assertEquals("This ticket changed since you opened it. Refresh and try again.", vm.message)
        // A refused reply leaves the typed text in the field.
        rule.onNodeWithText("From the app.").assertExists()
        website("operation" to "logout")
        // After the website logout, the refresh is refused; the model then drops its approval and
        // the vault is emptied.
        rule.tap("Refresh conversation")
        assertFalse(vm.approved)
        assertEquals(null, SessionVault(rule.activity).load())
    }

    @Test fun staffQueueAndPrivateNote() {
        val vm = signIn(rule, site, "aurelia.resident")
        rule.go("Help")
        rule.idle(vm)
        rule.tap("Staff ticket queue")
        assertTrue(vm.supportQueue)
        rule.onNodeWithText("Staff queue").assertExists()
        open("1001", vm)
        rule.type("Message", "Checked the ledger.")
        // onNode fails unless exactly one toggleable node exists, which here is the private-note
        // switch.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.tap("Send reply")
        val last = vm.supportDetail!!.getJSONArray("posts").let { it.getJSONObject(it.length() - 1) }
        // The note is stored with internal_note set to 1.
        assertEquals("Checked the ledger." to 1, last.getString("body") to last.getInt("internal_note"))
    }

    @Test fun romanNexusListOlderPagesAndReply() {
        val vm = signIn(rule, site, "aurelia.resident")
        rule.go("RomanNexus IMs")
        rule.idle(vm)
        // Messages come newest first, five to a page.
        assertEquals(listOf(107L, 106L, 105L, 104L, 103L), vm.adminIms.map { it.getLong("id") })
        rule.tap("Load older messages")
        // Loading older messages replaces the list with the remaining three and clears the more
        // flag.
        assertEquals(listOf(102L, 101L, 100L), vm.adminIms.map { it.getLong("id") })
        assertFalse(vm.adminImsMore)
        rule.onAllNodes(hasText("Reply"))[0].performScrollTo().performClick()
        rule.onNodeWithText("Message").performTextInput("Yes, come to the forum.")
        rule.onNodeWithText("Send").performClick()
        rule.idle(vm)
        assertEquals("RomanNexus sent the reply.", vm.message)
        assertEquals("RomanNexus reply to Quintus Resident: Yes, come to the forum.", site.printed("RomanNexus reply"))
    }

    @Test fun recruitmentApplicationsAndTheirFields() {
        val vm = signIn(rule, site, "aurelia.resident")
        rule.go("Recruitment")
        rule.tap("Refresh applications")
        rule.tap("#2 · reviewed", substring = true)
        rule.onNodeWithText("Application #2").assertExists()
        rule.onNodeWithText("Friends are members.").assertExists()
        rule.tap("Review and update in the admin panel")
        assertEquals("https://admin.companion.example/admin.php?action=recruitment&id=2", opened())
        rule.tap("Back to applications")
        // Going back clears the opened application.
        assertEquals(null, vm.adminApplication)
        rule.onNodeWithText("#1 · new", substring = true).assertExists()
    }
}
