/*
 * Renders two admin screens from CompanionModel state: a message inbox with a reply dialog, and a
 * recruitment list with a detail view. Both read lists of JSON objects from the model, start loads
 * through it, and disable their buttons while vm.busy is true. The inbox pages back by passing the
 * id of the last loaded message. The recruitment screen picks list or detail mode by whether
 * vm.adminApplication is set.
 */
package com.velvonix.companion

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant

@Composable
internal fun CompanionAdminInbox(vm: CompanionModel) {
    // Holds the id of the message being replied to; null means no dialog is shown.
    var target by remember { mutableStateOf<Long?>(null) }
    // Keyed on target, so opening the dialog for another message, or closing it, starts again from
    // an empty draft.
    var draft by remember(target) { mutableStateOf("") }
    // The Unit key runs the first load once, when the inbox enters composition, rather than on
    // every recomposition.
    LaunchedEffect(Unit) { vm.loadAdminIms() }
    OutlinedButton(onClick = { vm.loadAdminIms() }, enabled = !vm.busy) { Text("Refresh messages") }
    if (vm.adminIms.isEmpty() && !vm.busy) Text("No messages to display.")
    vm.adminIms.forEach { item ->
        val id = item.optLong("id")
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(item.optString("sender_name"), style = MaterialTheme.typography.titleMedium)
                // received_at is read as epoch seconds and turned into an ISO-8601 instant string
                // before displayTime formats it. A missing field reads as 0, which gives
                // 1970-01-01T00:00:00Z.
                Text(displayTime(Instant.ofEpochSecond(item.optLong("received_at")).toString()))
                Text(item.optString("message"))
                OutlinedButton(onClick = { target = id }, enabled = !vm.busy) { Text("Reply") }
            }
        }
    }
    if (vm.adminImsMore) OutlinedButton(
        onClick = { vm.loadAdminIms(vm.adminIms.last().optLong("id")) },
        enabled = !vm.busy
    ) { Text("Load older messages") }
    // If the targeted message is no longer in the list, the inline return leaves the function and
    // no dialog is drawn, while target stays set.
    target?.let { id ->
        val item = vm.adminIms.firstOrNull { it.optLong("id") == id } ?: return
        // take(900) caps characters, not bytes, so the Send check also measures UTF-8 size. For
        // example, 450 two-byte characters make 900 bytes and can be sent, but 451 make 902 bytes
        // and disable Send. Outside taps are ignored while busy, and a successful reply clears
        // target through its callback.
        AlertDialog(
            onDismissRequest = { if (!vm.busy) target = null },
            title = { Text("Reply to ${item.optString("sender_name")}") },
            text = {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it.take(900) },
                    label = { Text("Message") }
                )
            },
            confirmButton = {
                // Replies are limited to 900 bytes of UTF-8.
                TextButton(
                    onClick = { vm.replyAdminIm(id, draft) { target = null } },
                    enabled = !vm.busy && draft.isNotBlank() && draft.toByteArray().size <= 900
                ) { Text("Send") }
            },
            dismissButton = {
                TextButton(onClick = { target = null }, enabled = !vm.busy) { Text("Cancel") }
            }
        )
    }
}

@Composable
internal fun CompanionRecruitment(vm: CompanionModel) {
    // A non-null record selects the detail view; null shows the list.
    val record = vm.adminApplication
    OutlinedButton(onClick = { vm.loadAdminRecruitment() }, enabled = !vm.busy) {
        // Both modes call loadAdminRecruitment with no id; only the label changes.
        Text(if (record == null) "Refresh applications" else "Back to applications")
    }
    if (record == null) {
        if (vm.adminApplications.isEmpty() && !vm.busy) Text("No applications to display.")
        vm.adminApplications.forEach { application ->
            OutlinedButton(
                onClick = { vm.loadAdminRecruitment(application.optLong("id")) },
                enabled = !vm.busy
            ) {
                // Unlike the inbox, submitted_at is passed to displayTime as the raw string.
                Text("#${application.optLong("id")} · ${application.optString("status")} · ${displayTime(application.optString("submitted_at"))}")
            }
        }
        // Stops here so list mode never draws the detail view below.
        return
    }
    Text("Application #${record.optLong("id")}", style = MaterialTheme.typography.titleLarge)
    Text("${record.optString("status")} · ${displayTime(record.optString("submitted_at"))}")
    val context = LocalContext.current
    // Opens the application in an external browser with its id in the query. runCatching turns a
    // failed startActivity, such as when no app can handle the link, into a notice.
    OutlinedButton(onClick = {
        val id = record.optLong("id")
        val url = Uri.parse("https://admin.companion.example/admin.php?action=recruitment&id=$id")
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
            .onFailure { vm.notice("No browser is available on this phone.") }
    }) { Text("Review and update in the admin panel") }
    val fields = vm.adminApplicationFields
    // Each entry is expected to be a [label, value] array; optJSONArray returns null for any other
    // entry, so that entry is skipped.
    for (index in 0 until fields.length()) {
        fields.optJSONArray(index)?.let { field ->
            Text(field.optString(0), style = MaterialTheme.typography.titleSmall)
            Text(field.optString(1))
        }
    }
}
