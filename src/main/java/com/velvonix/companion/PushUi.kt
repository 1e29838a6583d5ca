/*
 * Two Compose cards drive a companion app's push notifications: one edits alert preferences, the
 * other lists notices already received from the server. RemoteAlertSettings seeds local switch and
 * reminder state from the model's saved preferences. That state stays on screen until a button
 * writes it back through setPushPreferences. Then either the caller's enable callback or
 * refreshPush runs. ServerAlertInbox only renders vm.notices and forwards refresh and mark-read
 * actions to the model. Most actions are disabled while the model is busy, unapproved or in demo
 * mode.
 */
package com.velvonix.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Builds the FilterChip label as a composable lambda: 0 renders "Off", while 30 renders "30 m".
 */
private fun chipLabel(value: Int) = @Composable { Text(if (value == 0) "Off" else "$value m") }

@Composable
fun RemoteAlertSettings(vm: CompanionModel, enable: () -> Unit) {
    // remember has no key, so saved preferences are read once when the card enters composition;
    // later model changes do not reseed the switches until it is recomposed from scratch.
    val saved = remember { vm.savedPushPreferences() }
    // Each read supplies its own default, so a missing key leaves that alert on and the reminder
    // at 15 minutes.
    var reports by remember { mutableStateOf(saved.optBoolean("reports", true)) }
    var events by remember { mutableStateOf(saved.optBoolean("events", true)) }
    var jobs by remember { mutableStateOf(saved.optBoolean("jobs", true)) }
    var tickets by remember { mutableStateOf(saved.optBoolean("tickets", true)) }
    var minutes by remember { mutableIntStateOf(saved.optInt("reminder_minutes", 15)) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Notifications", style = MaterialTheme.typography.titleLarge)
            Text(
                "Choose the updates you'd like to receive, including replies to your support tickets. " +
                    "Android may ask for notification permission.",
            )
            Text(vm.pushStatus, style = MaterialTheme.typography.bodySmall)
            if (vm.can("recruitment")) {
                Text(
                    "Events also enables alerts for new recruitment applications.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Each pair holds the value from the current composition, and the label text also acts
            // as the key in the availability check and the when below, so renaming a label means
            // changing all three places.
            listOf(
                "Support tickets" to tickets,
                "Events" to events,
                "Reports" to reports,
                "Correction results" to jobs,
            ).forEach { (label, checked) ->
                Row(Modifier.fillMaxWidth()) {
                    // Events and Support tickets rows are always shown; Reports needs the
                    // "reports" permission and Correction results needs "players". A hidden row
                    // keeps its loaded value and is still saved.
                    val available = label in listOf("Events", "Support tickets") ||
                        (label == "Reports" && vm.can("reports")) ||
                        (label == "Correction results" && vm.can("players"))
                    if (available) {
                        Text(label, Modifier.weight(1f))
                        // The when falls through to jobs, so any label other than the three named
                        // ones, here Correction results, toggles jobs.
                        Switch(
                            checked,
                            onCheckedChange = {
                                when (label) {
                                    "Reports" -> reports = it
                                    "Events" -> events = it
                                    "Support tickets" -> tickets = it
                                    else -> jobs = it
                                }
                            },
                        )
                    }
                }
            }
            Text("Event reminder: ${if (minutes == 0) "off" else "$minutes minutes before"}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(0, 5, 15, 30).forEach {
                    // A chip is selected only when minutes equals its value; tapping 5 sets
                    // minutes to 5 and the reminder text reads "5 minutes before".
                    FilterChip(minutes == it, { minutes = it }, chipLabel(it))
                }
            }
            Button(
                {
                    // Preferences are stored on the model before the caller's enable callback
                    // runs.
                    vm.setPushPreferences(reports, events, jobs, tickets, minutes)
                    enable()
                },
                Modifier.fillMaxWidth(),
                !vm.busy && vm.approved && !vm.demo,
            ) { Text("Enable on this phone") }
            OutlinedButton(
                {
                    // Same save as above, followed by refreshPush instead of the enable callback.
                    vm.setPushPreferences(reports, events, jobs, tickets, minutes)
                    vm.refreshPush()
                },
                Modifier.fillMaxWidth(),
                !vm.busy && vm.approved && !vm.demo,
            ) { Text("Save preferences") }
            OutlinedButton(
                { vm.sendPushTest() },
                Modifier.fillMaxWidth(),
                !vm.busy && vm.approved && !vm.demo,
            ) { Text("Send me a test alert") }
            // Unlike the other actions, disabling only needs the model to be idle, so it stays
            // usable in demo mode or when not approved.
            OutlinedButton(
                { vm.disablePush() },
                Modifier.fillMaxWidth(),
                !vm.busy,
            ) { Text("Disable this phone and delete my tokens") }
            Text(
                "Sign in to enable notifications. Ticket messages stay private; only a general " +
                    "update appears on your lock screen. Battery and network settings may delay alerts.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun ServerAlertInbox(vm: CompanionModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            RpgArt(R.drawable.nr_mail, Modifier.size(72.dp))
            Text("Your notifications", style = MaterialTheme.typography.titleLarge)
            Text("Event reminders, support updates and other alerts you've chosen to receive.")
            OutlinedButton({ vm.refreshNotices() }, enabled = !vm.busy && vm.approved && !vm.demo) { Text("Refresh notifications") }
            // The empty-state hint appears below the refresh button, which stays visible so
            // notices can be fetched again.
            if (vm.notices.isEmpty()) Text("No notifications to show. Enable notifications in Settings to receive updates on this phone.")
            vm.notices.forEach { row ->
                Text(PushText.forKind(row.optString("kind")).first)
                // The created_at string is formatted by displayTime before display.
                Text(displayTime(row.optString("created_at")), style = MaterialTheme.typography.bodySmall)
                // Mark read passes the row's notification_id to openNotice and, unlike refresh,
                // only requires the model to be idle.
                OutlinedButton({ vm.openNotice(row.optString("notification_id")) }, enabled = !vm.busy) { Text("Mark read") }
                HorizontalDivider()
            }
        }
    }
}
