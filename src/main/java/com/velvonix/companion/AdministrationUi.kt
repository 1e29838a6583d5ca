@file:OptIn(ExperimentalLayoutApi::class)

package com.velvonix.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun Admin(vm: CompanionModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            RpgArt(R.drawable.nr_settings, Modifier.size(88.dp))
            Text("Admin tools", style = MaterialTheme.typography.titleLarge)
            Text("Signed in as ${vm.identityName} (${vm.identityRole}). Each tool needs its own permission.")
            if (vm.can("players")) OutlinedButton({ vm.screen = "Players" }, Modifier.fillMaxWidth()) { Text("Player lookup and corrections") }
            if (vm.can("reports")) OutlinedButton({ vm.screen = "Inbox" }, Modifier.fillMaxWidth()) { Text("Reports inbox") }
            if (vm.can("nexus_im")) OutlinedButton({ vm.screen = "RomanNexus IMs" }, Modifier.fillMaxWidth()) { Text("RomanNexus IMs") }
            // loadAdminRecruitment opens the Recruitment screen once the list is loaded.
            if (vm.can("recruitment")) OutlinedButton({ vm.loadAdminRecruitment() }, Modifier.fillMaxWidth(), !vm.busy) { Text("Recruitment applications") }
            if (vm.can("events")) OutlinedButton({ vm.screen = "Events" }, Modifier.fillMaxWidth()) { Text("Publish events") }
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Push service", style = MaterialTheme.typography.titleLarge)
            Text(vm.pushStatus)
            OutlinedButton({ vm.refreshPush() }, enabled = !vm.busy) { Text("Check push service") }
        }
    }
}

@Composable
fun Inbox(vm: CompanionModel) {
    LaunchedEffect(Unit) { if (vm.report == null) vm.refreshReports() }
    val report = vm.report
    if (report == null) {
        OutlinedButton({ vm.refreshReports() }, enabled = !vm.busy) { Text("Refresh reports") }
        if (vm.reports.isEmpty() && !vm.busy) Text("No reports to review.")
        vm.reports.forEach { row ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(row.optString("case_title"), style = MaterialTheme.typography.titleMedium)
                    Text("${row.optString("reference_number")} · ${row.optString("status")} · ${displayTime(row.optString("submitted_at"))}")
                    Text("From ${row.optString("submitter_name")}", style = MaterialTheme.typography.labelMedium)
                    OutlinedButton({ vm.openReport(row.optLong("id")) }, enabled = !vm.busy) { Text("Open report") }
                }
            }
        }
        return
    }
    OutlinedButton({ vm.closeReport() }, enabled = !vm.busy) { Text("Back to reports") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(report.optString("case_title"), style = MaterialTheme.typography.titleLarge)
            Text("${report.optString("reference_number")} · ${report.optString("group_title")} · ${report.optString("status")}")
            Text("From ${report.optString("submitter_name")} · ${displayTime(report.optString("submitted_at"))}", style = MaterialTheme.typography.labelMedium)
            // details_json is a JSON object sent as text; anything else shows as it came.
            val details = runCatching { JSONObject(report.optString("details_json")) }.getOrNull()
            if (details == null) Text(report.optString("details_json"))
            else details.keys().forEach { key -> Text("${key.replace('_', ' ').replaceFirstChar { c -> c.uppercase() }}: ${details.optString(key)}") }
        }
    }
}

@Composable
fun Players(vm: CompanionModel) {
    var query by rememberSaveable { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            RpgArt(R.drawable.nr_profile, Modifier.size(88.dp))
            Text("Player lookup", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(query, { query = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("Username or avatar UUID") }, singleLine = true)
            Button({ vm.lookup(query) }, enabled = !vm.busy) { Text("Look up player") }
            if (vm.recoveryNotice.isNotBlank()) Text(vm.recoveryNotice, style = MaterialTheme.typography.bodySmall)
            OutlinedButton({ vm.restoreJob() }, enabled = !vm.busy) { Text("Recover / inspect saved correction") }
        }
    }
    vm.matches.forEach { match ->
        OutlinedButton({ vm.selectPlayer(match) }, Modifier.fillMaxWidth(), !vm.busy) {
            Text("${match.optString("display_name")} · ${match.optString("avatar_uuid")}")
        }
    }
    vm.target?.let { target ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(target.optString("display_name"), style = MaterialTheme.typography.titleLarge)
                Text(target.optString("avatar_uuid"), style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("stats", "inventory", "supplies", "history").forEach { OutlinedButton({ vm.playerSection(it) }, enabled = !vm.busy) { Text("Show $it") } }
                }
                // Only inventory, supplies and history page, ten rows at a time.
                if (vm.playerList.isNotBlank()) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ vm.page(-10) }, enabled = !vm.busy && vm.playerPage > 0) { Text("Previous 10") }
                    OutlinedButton({ vm.page(10) }, enabled = !vm.busy) { Text("Next 10") }
                }
                Text(vm.playerText)
            }
        }
    }
    // A saved correction is shown even before its target is known again.
    vm.preview?.let { preview ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Correction ${preview.optString("status")}", style = MaterialTheme.typography.titleLarge)
                Text(preview.lines())
            }
        }
    }
    if (vm.jobId.isNotBlank()) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ vm.jobAction("job") }, enabled = !vm.busy) { Text("Inspect") }
        Button({ vm.jobAction("confirm") }, enabled = !vm.busy) { Text("Confirm") }
        OutlinedButton({ vm.jobAction("cancel") }, enabled = !vm.busy) { Text("Cancel") }
    }
    if (vm.target == null) return
    if (!vm.mayEditTarget()) {
        Text("Administrators cannot modify their own RPG account. Ask the Owner or another authorized administrator.")
        return
    }
    PlayerWrites(vm)
}

@Composable
private fun PlayerWrites(vm: CompanionModel) {
    var command by rememberSaveable { mutableStateOf("") }
    var reason by rememberSaveable { mutableStateOf("") }
    var hours by rememberSaveable { mutableStateOf("24") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Correction", style = MaterialTheme.typography.titleLarge)
            Text("add <qty> <item>, remove <qty> <item> or set <level|experience|credits|hp|shield> <value>", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(command, { command = it.take(200) }, Modifier.fillMaxWidth(), label = { Text("Command") }, singleLine = true)
            Button({ vm.previewCommand(command.trim()) }, enabled = !vm.busy && command.isNotBlank() && vm.jobId.isBlank()) { Text("Preview correction") }
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Access", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(reason, { reason = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("Reason") })
            OutlinedTextField(
                hours,
                { hours = it.take(3) },
                Modifier.fillMaxWidth(),
                label = { Text("Suspension hours (1–720)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            val suspension = Rules.suspensionHours(hours)
            val ready = !vm.busy && reason.isNotBlank()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ vm.access("suspend", reason, suspension ?: 0) }, enabled = ready && suspension != null) { Text("Suspend") }
                OutlinedButton({ vm.access("restore", reason) }, enabled = ready) { Text("Restore") }
                OutlinedButton({ vm.access("ban", reason) }, enabled = ready) { Text("Ban") }
            }
        }
    }
}
