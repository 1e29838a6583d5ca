/*
 * Builds the support section of the companion app in Jetpack Compose: a help card with wiki and
 * website links, then, for approved non-demo accounts, a ticket list, a new-ticket form and a
 * single conversation view. All shared state lives in CompanionModel. The list and the thread take
 * turns on screen depending on whether vm.supportDetail is null: openSupport fills it, and
 * closeSupport followed by refreshSupport returns to the list. Buttons that start requests are
 * disabled while vm.busy is true. Ticket creation and replies send a saved UUID token that is
 * renewed only in their success callbacks.
 */
package com.velvonix.companion

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * The caller supplies enableAlerts, which runs right after the model records the ticket-alert
 * preference. The conversation section is drawn below the card rather than inside it, under the
 * same approved-and-not-demo condition as the signed-in buttons.
 */
@Composable
fun CompanionSupport(vm: CompanionModel, enableAlerts: () -> Unit) {
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            RpgArt(R.drawable.nr_help, Modifier.size(88.dp))
            Text("How can we help?", style = MaterialTheme.typography.titleLarge)
            Text("Find answers in the wiki or send a private ticket to Northgate and Adventurer's Guild support.")
            // The wiki link is offered only to RPG-registered accounts, while the website contact
            // button is always shown.
            if (vm.rpgRegistered) {
                OutlinedButton(
                    onClick = { openSupportUrl(context, vm, "https://guild.companion.example/help-recipes.php") },
                ) { Text("Open player wiki") }
            }
            OutlinedButton(
                onClick = { openSupportUrl(context, vm, "https://guild.companion.example/support.php") },
            ) { Text("Contact via website") }
            Text(
                "You can also email support@companion.example. Email updates come from noreply@companion.example. " +
                    "Never share passwords or sign-in codes.",
            )
            if (vm.approved && !vm.demo) {
                OutlinedButton({
                    // Clearing the open thread first matters because SupportConversations shows
                    // the list only while supportDetail is null; the false flag loads the user's
                    // own tickets rather than the staff queue.
                    vm.closeSupport()
                    vm.refreshSupport(false)
                }, enabled = !vm.busy) { Text("My support tickets") }
                Text(
                    "Get a phone notification when support replies. You can choose which updates to receive in Settings.",
                )
                OutlinedButton({
                    // The preference is stored in the model before the caller's alert-enabling
                    // callback runs.
                    vm.preferTicketAlerts()
                    enableAlerts()
                }, enabled = !vm.busy) { Text("Turn on ticket notifications") }
                TextButton({ vm.screen = "Notifications" }) { Text("Manage notification channels") }
                // Staff get a second entry point that loads the same list with the queue flag set
                // to true.
                if (vm.supportStaff) {
                    OutlinedButton({
                        vm.closeSupport()
                        vm.refreshSupport(true)
                    }, enabled = !vm.busy) { Text("Staff ticket queue") }
                }
            } else {
                Text(
                    "Sign in to submit tickets and follow your conversations here. " +
                        "You can browse the wiki or use website support without signing in to the app.",
                )
                Button({ vm.screen = "Setup" }) { Text("Sign in or create tester account") }
            }
        }
    }
    if (vm.approved && !vm.demo) {
        // Keying on the identity throws away every remembered value below, such as form drafts and
        // the open-form flag, when the signed-in identity changes.
        key(vm.identityUuid) {
            SupportConversations(vm)
        }
    }
}

/**
 * A failure from startActivity, for example when no app can handle the view intent, is turned into
 * a model notice instead of crashing the click handler.
 */
private fun openSupportUrl(context: Context, vm: CompanionModel, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        vm.notice("No browser or email app is available.")
    }
}

@Composable
private fun SupportConversations(vm: CompanionModel) {
    // The effect restarts whenever the identity changes, which cancels any pending wait for the
    // previous identity.
    LaunchedEffect(vm.identityUuid) {
        // Wait for any running request to finish before loading the ticket list.
        snapshotFlow { vm.busy }.first { !it }
        // Skipped while a conversation is open, so returning to this screen (for example after
        // rotation) keeps the open thread instead of replacing it with the list. The list reloads
        // in the queue and page it was showing.
        if (vm.supportDetail == null) vm.refreshSupport(vm.supportQueue, vm.supportPage)
    }
    // The open or closed state of the form survives recreation and is reset by SupportCreate's
    // done callback after a successful submit.
    var creating by rememberSaveable { mutableStateOf(false) }
    if (vm.supportDetail == null) {
        OutlinedButton({ creating = !creating }, enabled = !vm.busy) {
            Text(if (creating) "Hide ticket form" else "New support ticket")
        }
        if (creating) SupportCreate(vm) { creating = false }
        Text(if (vm.supportQueue) "Staff queue" else "My tickets", style = MaterialTheme.typography.titleLarge)
        // An empty list reads as loading while a request is running and as empty afterwards.
        if (vm.supportTickets.isEmpty()) Text(
            if (vm.busy) "Loading your tickets…"
            else "No tickets to show. Start a new ticket if you need help. Tickets started by email are available through the private link in your email.",
        )
        vm.supportTickets.forEach { ticket ->
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Display fields use optString, so a missing value shows as empty text, while
                    // ticket_id below uses getString and must be present.
                    Text(ticket.optString("subject"), style = MaterialTheme.typography.titleMedium)
                    Text("${ticket.optString("reference")} · ${PublicCopy.status(ticket.optString("status"))}")
                    Text(
                        PublicCopy.category(ticket.optString("category")),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    OutlinedButton({ vm.openSupport(ticket.getString("ticket_id")) }, enabled = !vm.busy) {
                        Text("Open conversation")
                    }
                }
            }
        }
        // Previous appears only after the first page and Next only while the model reports more
        // results; on page 2, for example, Previous reloads page 1 of the same queue.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (vm.supportPage > 0) OutlinedButton(
                { vm.refreshSupport(vm.supportQueue, vm.supportPage - 1) },
                enabled = !vm.busy,
            ) { Text("Previous") }
            if (vm.supportMore) OutlinedButton(
                { vm.refreshSupport(vm.supportQueue, vm.supportPage + 1) },
                enabled = !vm.busy,
            ) { Text("Next") }
        }
    } else {
        SupportThread(vm)
    }
}

/**
 * The done callback runs only after a successful create. Because it closes the form, this
 * composable leaves composition and its saved drafts are discarded, so reopening the form starts
 * empty.
 */
@Composable
private fun SupportCreate(vm: CompanionModel, done: () -> Unit) {
    var subject by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var body by rememberSaveable { mutableStateOf("") }
    // The category starts as "general" and can be changed only through the dropdown below.
    var category by rememberSaveable { mutableStateOf("general") }
    // Request token so a resubmitted ticket is not created twice; renewed after success.
    var nonce by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // The menu-open flag uses plain remember, so a recreated screen shows the menu closed.
    var categories by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("New support ticket", style = MaterialTheme.typography.titleLarge)
            // take caps the subject at 160 characters, while the warning below compares
            // SupportRules.bytes of the trimmed subject with the same number.
            OutlinedTextField(
                subject,
                { subject = it.take(160) },
                Modifier.fillMaxWidth(),
                label = { Text("Subject") },
            )
            OutlinedTextField(
                email,
                { email = it.take(190) },
                Modifier.fillMaxWidth(),
                label = { Text("Contact email") },
            )
            Box {
                OutlinedButton(
                    { categories = true },
                ) { Text(supportCategoryLabels[category] ?: PublicCopy.category(category)) }
                DropdownMenu(categories, { categories = false }) {
                    // Each map entry becomes a menu item, and the current choice is marked with a
                    // check.
                    supportCategoryLabels.forEach { value, name ->
                        supportDropdownItem({ Text(if (value == category) "$name ✓" else name) }) {
                            category = value
                            categories = false
                        }
                    }
                }
            }
            OutlinedTextField(
                body,
                { body = it.take(6000) },
                Modifier.fillMaxWidth(),
                label = { Text("Message") },
                minLines = 5,
            )
            Text(
                "Include what happened and what you expected. Messages are private to you and authorized support staff. " +
                    "Attachments aren't supported yet.",
            )
            // This warning only informs the user; whether the submit button is enabled is decided
            // by validSubject and validMessage.
            if (SupportRules.bytes(body) > 6000 || SupportRules.bytes(subject.trim()) > 160)
                Text(
                    "Please shorten your subject or message before submitting.",
                    color = MaterialTheme.colorScheme.error,
                )
            Button({
                // If the request fails, the nonce stays the same, so pressing Submit again resends
                // the same token.
                vm.createSupport(subject, email, category, body, nonce) {
                    nonce = UUID.randomUUID().toString()
                    done()
                }
            }, enabled = !vm.busy && SupportRules.validSubject(subject) && SupportRules.validMessage(body)) { Text("Submit ticket") }
        }
    }
}

/**
 * The function returns nothing when no thread is loaded, which matches the null check in
 * SupportConversations.
 */
@Composable
private fun SupportThread(vm: CompanionModel) {
    val detail = vm.supportDetail ?: return
    val ticket = detail.getJSONObject("ticket")
    // Keying on both the ticket and the identity resets the draft, the chosen status, the note
    // flag and the token when either one changes.
    key(ticket.getString("ticket_id"), vm.identityUuid) {
        var body by rememberSaveable { mutableStateOf("") }
        // The chosen status starts from the ticket's status when it is first composed. Later loads
        // of the same ticket do not overwrite it.
        var status by rememberSaveable { mutableStateOf(ticket.getString("status")) }
        var internal by rememberSaveable { mutableStateOf(false) }
        // Request token so a resent reply is not posted twice; renewed after success.
        var nonce by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
        var states by remember { mutableStateOf(false) }
        OutlinedButton({
            vm.closeSupport()
            // refreshSupport is called with no arguments here, unlike the list's pager, which
            // passes the queue flag and page explicitly.
            vm.refreshSupport()
        }, enabled = !vm.busy) { Text("Back to conversations") }
        Text(ticket.getString("subject"), style = MaterialTheme.typography.titleLarge)
        Text("${ticket.getString("reference")} · ${PublicCopy.status(ticket.getString("status"))}")
        objects(detail.getJSONArray("posts")).forEach { post ->
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "${post.optString("author_name")} · ${displayTime(post.optString("created_at"))}",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Only an internal_note value of exactly 1 marks a post as a staff note.
                    if (post.optInt("internal_note") == 1)
                        Text("PRIVATE STAFF NOTE", color = MaterialTheme.colorScheme.primary)
                    Text(post.optString("body"))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // message_page comes from the loaded detail and defaults to 0 when absent. At page 1,
            // "Previous messages" loads page 0 and "Older messages" loads page 2 when more is
            // true.
            if (detail.optInt("message_page") > 0) OutlinedButton({
                vm.openSupport(
                    ticket.getString("ticket_id"),
                    detail.optInt("message_page") - 1,
                )
            }, enabled = !vm.busy) { Text("Previous messages") }
            if (detail.optBoolean("more")) OutlinedButton({
                vm.openSupport(
                    ticket.getString("ticket_id"),
                    detail.optInt("message_page") + 1,
                )
            }, enabled = !vm.busy) { Text("Older messages") }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Reply", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    body,
                    { body = it.take(6000) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Message") },
                    minLines = 4,
                )
                // A status without an entry in threadStatusLabels still shows through
                // PublicCopy.status.
                Box {
                    OutlinedButton({ states = true }) {
                        Text("Then set status to: ${SupportRules.threadStatusLabels[status] ?: PublicCopy.status(status)}")
                    }
                    DropdownMenu(states, { states = false }) {
                        SupportRules.threadStatusLabels.forEach { value, name ->
                            supportDropdownItem({ Text(if (value == status) "$name ✓" else name) }) {
                                status = value
                                states = false
                            }
                        }
                    }
                }
                // The checkbox is shown only to staff, and the send call below also combines
                // internal with supportStaff, so a saved true value is ignored for non-staff.
                if (vm.supportStaff)
                    Row {
                        Checkbox(internal, { internal = it })
                        Text("Private staff note (not emailed to the requester)")
                    }
                if (SupportRules.bytes(body) > 6000)
                    Text(
                        "Please shorten your message before sending.",
                        color = MaterialTheme.colorScheme.error,
                    )
                Button({
                    // Success clears the draft and renews the token but keeps the chosen status. A
                    // failed send keeps all three, so a retry reuses the token.
                    vm.replySupport(body, status, vm.supportStaff && internal, nonce) {
                        body = ""
                        nonce = UUID.randomUUID().toString()
                    }
                }, enabled = !vm.busy && SupportRules.validMessage(body)) { Text("Send reply") }
                // The conversation reloads without a page argument, unlike the paging buttons
                // above.
                OutlinedButton({ vm.openSupport(ticket.getString("ticket_id")) }, enabled = !vm.busy) {
                    Text("Refresh conversation")
                }
            }
        }
    }
}
