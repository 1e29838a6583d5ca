/*
 * Renders the companion app's body for the current screen name, either as a full-size radio view
 * or as a scrolling column of panels. State owned by the caller is passed in and written back: the
 * radio hands over a back handler, the sign-in screen can switch to the radio, and Setup updates
 * the settings section and appearance, saving the theme name to preferences. Keying on screen and
 * reset.intValue drops remembered state, so increasing the counter rebuilds the current view.
 */
package com.velvonix.companion

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CompanionUiContent(
    insets: PaddingValues,
    music: Boolean,
    screen: String,
    vm: CompanionModel,
    reset: MutableIntState,
    appearance: MutableState<Appearance>,
    webBack: MutableState<() -> Unit>,
    guestRadio: MutableState<Boolean>,
    remote: () -> Unit,
    notification: () -> Unit,
    settingsSection: MutableState<String>,
    preferences: SharedPreferences,
) {
    // When music is true the radio replaces the whole dashboard, and key recreates it whenever the
    // screen name changes or the reset counter moves, for example from 0 to 1.
    if (music) key(screen, reset.intValue) {
        // The lambda stores whatever callback the radio supplies in webBack, so the caller can
        // send back navigation into the radio.
        CompanionRadio(vm, screen, appearance.value, { webBack.value = it }, Modifier.padding(insets).fillMaxSize())
    } else {
        // The scroll position starts over whenever the screen changes or a reset is requested.
        val scroll = key(screen, reset.intValue) { rememberScrollState() }
        // Insets and IME padding sit outside verticalScroll, so the viewport stays clear of system
        // bars and the keyboard, while the 18dp padding scrolls with the content.
        Column(Modifier.padding(insets).imePadding().fillMaxSize().verticalScroll(scroll).padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // On wide screens the content is capped at 720dp and centred by the outer column,
            // while its own children stay start-aligned.
            Column(Modifier.widthIn(max = 720.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = signalHighlight)
                if (vm.message.isNotBlank()) Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.medium) { CompanionMessageContent(vm) }
                // The update panel shows on every screen except Setup.
                if (screen != "Setup") CompanionUpdatePanel(vm, onDashboard = true)
                // Screen names must match exactly. An unmatched name shows only the progress bar,
                // message and update panel. Several permission-gated branches show nothing when
                // vm.can returns false.
                when (screen) {
                    "Quests" -> CompanionCharacterProfile(vm, 4)
                    "Characters" -> CompanionCharacterProfile(vm)
                    "Inventory" -> CompanionCharacterProfile(vm, 2)
                    "Roman Activity" -> RomanActivity(vm)
                    "Notifications" -> ServerAlertInbox(vm)
                    "Inbox" -> if (vm.can("reports")) Inbox(vm) else Text("Report review permission is required.")
                    "RomanNexus IMs" -> if (vm.can("nexus_im")) CompanionAdminInbox(vm)
                    "Players" -> if (vm.can("players")) Players(vm) else Text("Player viewing permission is required.")
                    "Events" -> Events(vm)
                    "Admin" -> if (vm.can("admin")) Admin(vm)
                    "Sign in" -> {
                        AccountSettings(vm)
                        // Both values are changed together, so the model's screen becomes "Radio"
                        // with the guest flag set.
                        Action("Go to the Roman Radio") { guestRadio.value = true; vm.screen = "Radio" }
                    }
                    "Support", "Help" -> CompanionSupport(vm, remote)
                    "Recruitment" -> if (vm.can("recruitment")) CompanionRecruitment(vm)
                    "RPG" -> RpgHome(vm)
                    "Setup" -> Setup(vm, notification, remote, settingsSection.value, { settingsSection.value = it }, appearance.value) { appearance.value = it; preferences.edit().putString("theme", it.name).apply() }
                }
            }
        }
    }
}
