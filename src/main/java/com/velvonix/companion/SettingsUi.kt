/*
 * Builds the Compose settings screens: a chip grid picks one of four sections, and Setup renders
 * the account, alerts, appearance or updates panel for it. Every panel reads its state from the
 * CompanionModel and hands user actions back as method calls, while the chosen section and
 * appearance come from the caller through callbacks. Only the typed username and sign-in code live
 * in this file, in saveable state. Links go through openLink, which turns a failed launch into a
 * model notice. CompanionUpdatePanel serves two places: a trimmed dashboard card shown only while
 * a release is offered, and the full Setup panel with a manual check.
 */
package com.velvonix.companion

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun CompanionMessageContent(vm: CompanionModel) {
    Row(Modifier.padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the message all the width left over, so Dismiss stays pinned at the end
        // of the row.
        Text(vm.message, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // Dismiss passes an empty string to the same notice call that openLink uses to post text.
        TextButton({ vm.notice("") }) { Text("Dismiss") }
    }
}

/**
 * A failed start (no browser) becomes a notice instead of a crash.
 */
private fun openLink(context: Context, vm: CompanionModel, url: String) {
    // runCatching catches any throwable from startActivity, including the one raised when no
    // activity handles ACTION_VIEW, and turns it into the notice below.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        .onFailure { vm.notice("No browser is available on this phone.") }
}

@Composable
fun CompanionUpdatePanel(vm: CompanionModel, onDashboard: Boolean) {
    // Read once into a local so that after the null check the later reads of notes, versionName
    // and URLs can use the same non-null value.
    val release = vm.availableUpdate
    // The dashboard shows the panel only while an update is offered.
    if (onDashboard && release == null) return
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("App updates", style = MaterialTheme.typography.titleLarge)
            Text(vm.updateStatus)
            // Disabled while a check is running, so taps cannot start overlapping checks.
            if (!onDashboard) Action("Check for updates", !vm.updateChecking) { vm.checkAppUpdate(true) }
            if (release != null) {
                if (!onDashboard) Text(release.notes, style = MaterialTheme.typography.bodySmall)
                Action("Download version ${release.versionName}") { openLink(context, vm, release.downloadUrl) }
                // A release with a blank page URL falls back to the fixed AppUpdates.PAGE address.
                if (!onDashboard) TextButton({ openLink(context, vm, release.pageUrl.ifBlank { AppUpdates.PAGE }) }) { Text("Open the release page") }
            }
        }
    }
}

@Composable
fun Action(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth(), enabled) { Text(label) }
}

@Composable
fun AccountSettings(vm: CompanionModel) {
    val context = LocalContext.current
    // rememberSaveable keeps the typed name across recreation; the first value comes from the
    // model, so a pending code sign-in shows its username again.
    var username by rememberSaveable { mutableStateOf(vm.pendingUsername()) }
    // The code is never seeded from the model and starts empty.
    var code by rememberSaveable { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            RpgArt(R.drawable.nr_profile, Modifier.size(72.dp))
            Text("Your account", style = MaterialTheme.typography.titleLarge)
            // approved selects between the signed-in account view and the two sign-in routes
            // below.
            if (vm.approved) {
                Text(vm.identityName, style = MaterialTheme.typography.titleMedium)
                Text("Role: ${vm.identityRole}")
                Action("Refresh account", !vm.busy) { vm.refreshIdentity() }
                Action("Sign out", !vm.busy) { vm.logout() }
            } else {
                Text("Sign in with your Second Life username. An eight-digit code is sent to you in-world.")
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Second Life username") }, singleLine = true)
                // The name is trimmed before the request, and the button stays off for a blank
                // name or while the model is busy.
                Action("Send code", !vm.busy && username.isNotBlank()) { vm.requestLoginCode(username.trim()) }
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Sign-in code") }, singleLine = true)
                // The code is passed as typed, without trimming.
                Action("Verify code", !vm.busy && code.isNotBlank()) { vm.verifyLoginCode(code) }
                Text("Or approve this phone while signed in to the website.")
                Action("Connect with website approval", !vm.busy) { vm.connect() }
                // The code and approval link belong to a website connection, not to a code sign-in.
                if (vm.code.isNotBlank()) {
                    Text("Your code: ${vm.code}", style = MaterialTheme.typography.titleMedium)
                    // If safeApprovalUrl throws for this session id, only the link button is
                    // dropped; the code and the check and retry buttons still show.
                    runCatching { Rules.safeApprovalUrl(vm.sessionId) }.getOrNull()?.let { url ->
                        Action("Open website approval") { openLink(context, vm, url) }
                    }
                    Action("Check approval", !vm.busy) { vm.poll() }
                    Action("Retry connection", !vm.busy) { vm.retryConnection() }
                }
                Action("Use sample mode", !vm.busy) { vm.useDemo() }
            }
            // Shown in both states, so local data can be removed whether or not the phone is
            // signed in.
            Action("Forget on this phone", !vm.busy) { vm.forget() }
            // The recovery notice appears only when the model holds non-blank text.
            if (vm.recoveryNotice.isNotBlank()) Text(vm.recoveryNotice, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun Setup(vm: CompanionModel, notification: () -> Unit, remote: () -> Unit, section: String, onSection: (String) -> Unit, appearance: Appearance, onAppearance: (Appearance) -> Unit) {
    // Two chips a row, so all four fit a narrow phone.
    listOf("account" to "Account", "notifications" to "Alerts", "appearance" to "Appearance", "updates" to "Updates").chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip is selected when its key equals the current section; tapping only reports
            // the key upward, so the caller must store it.
            row.forEach { (key, label) -> FilterChip(section == key, { onSection(key) }, { Text(label) }) }
        }
    }
    // Any section other than the three named ones, including "account", falls through to
    // AccountSettings.
    when (section) {
        "notifications" -> {
            RemoteAlertSettings(vm, remote)
            Action("Open the alert inbox", onClick = notification)
        }
        "appearance" -> Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Appearance", style = MaterialTheme.typography.titleLarge)
                Appearance.entries.forEach {
                    // The whole row is selectable, so tapping the label also chooses the option.
                    Row(Modifier.fillMaxWidth().selectable(it == appearance) { onAppearance(it) }, verticalAlignment = Alignment.CenterVertically) {
                        // A null onClick leaves click handling to the selectable row, so a tap is
                        // not handled twice.
                        RadioButton(it == appearance, null)
                        Text(it.label)
                    }
                }
            }
        }
        "updates" -> CompanionUpdatePanel(vm, false)
        else -> AccountSettings(vm)
    }
}
