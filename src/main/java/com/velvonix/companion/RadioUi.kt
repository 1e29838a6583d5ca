package com.velvonix.companion

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.media3.common.FlagSet
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Only https pages of the radio site, with no user info and the default port, load in place.
 */
fun isEmbeddedRadioUrl(uri: Uri): Boolean =
    uri.scheme == "https" && uri.host == "radio.companion.example" && uri.userInfo == null && uri.port in listOf(-1, 443)

private fun radioController(context: Context): ListenableFuture<MediaController> =
    MediaController.Builder(context, SessionToken(context, ComponentName(context, ParcelRadioService::class.java))).buildAsync()

private fun playItem(controller: MediaController, source: Uri, title: String) {
    controller.setMediaItem(MediaItem.Builder().setUri(source).setMediaMetadata(MediaMetadata.Builder().setTitle(title).build()).build())
    controller.prepare(); controller.play()
}

/**
 * Hands the source to the service's player, then lets go of the controller; the service keeps
 * playing.
 */
fun playInRadioService(context: Context, source: Uri, title: String) {
    val future = radioController(context)
    future.addListener({
        runCatching { future.get() }.onSuccess { playItem(it, source, title); it.release() }
    }, ContextCompat.getMainExecutor(context))
}

@Composable
fun CompanionRadio(vm: CompanionModel, section: String, appearance: Appearance, onBack: (() -> Unit) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    val loading = remember { mutableStateOf(true) }
    val pageFailed = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val accountKey = remember { mutableStateOf("null") }
    val approved = remember { mutableStateOf(false) }
    val catalogFinished = remember { mutableStateOf(false) }
    val web = remember { mutableStateOf<WebView?>(null) }
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        fileCallback.value?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data)); fileCallback.value = null
    }
    // Without page history, back leaves the radio: from "Radio" out of the app, otherwise to "Radio".
    val leave = remember { { if (section == "Radio") (context as? Activity)?.finish() else vm.screen = "Radio"; Unit } }
    LaunchedEffect(Unit) { onBack(leave) }
    // A signed-in member's page gets a radio ticket; guests and sample mode get null. A page that
    // finished before the ticket came is loaded again to pick it up.
    LaunchedEffect(vm.approved, vm.demo) {
        val member = vm.approved && !vm.demo
        accountKey.value = if (member) runCatching { JSONObject.quote(vm.radioTicket()) }.getOrDefault("null") else "null"
        approved.value = member
        if (member && catalogFinished.value) web.value?.reload()
    }
    val stylesheet = JSONObject.quote(
        "body.nr-android{background:#%06X;color:#%06X}body.nr-android a{color:#%06X}".format(
            appearance.base.toArgb() and 0xFFFFFF, appearance.colors().onBackground.toArgb() and 0xFFFFFF, appearance.accent.toArgb() and 0xFFFFFF,
        ),
    )
    // Lets the page know who is listening; it reads these two names.
    val tools = "window.newromeCompanion = { accountKey, signedIn }; document.body.classList.toggle(\"nr-member\", signedIn);"
    Column(modifier) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView({
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = RadioWebViewClient(vm, it, loading, pageFailed, error, { back -> onBack(back ?: leave) }, appearance, stylesheet, section, tools, accountKey, approved, catalogFinished)
                    webChromeClient = RadioFileChooserClient(fileCallback, picker)
                    loadUrl("https://radio.companion.example/" + if (section == "Radio") "?companion=1" else "")
                    web.value = this
                }
            }, Modifier.fillMaxSize(), onRelease = { it.destroy() })
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = signalHighlight)
            if (pageFailed.value) Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(error.value)
                    Action("Try again") { pageFailed.value = false; error.value = ""; web.value?.reload() }
                }
            }
        }
        RadioPlayerBar()
    }
}

@Composable
private fun RadioPlayerBar() {
    val context = LocalContext.current
    val controller = remember { mutableStateOf<MediaController?>(null) }
    val title = remember { mutableStateOf("") }
    val failed = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val buffering = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        val disposed = Ref.BooleanRef()
        val listener = PlaybackStateListener(title, failed, playing, buffering)
        val future = radioController(context)
        future.addListener({
            // A controller that arrives after the effect is gone is released by the disposable.
            if (!disposed.element) runCatching { future.get() }.onSuccess {
                controller.value = it; it.addListener(listener)
                listener.onEvents(it, Player.Events(FlagSet.Builder().build()))
            }
        }, ContextCompat.getMainExecutor(context))
        ControllerDisposable(disposed, listener, future, controller)
    }
    Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (failed.value) "The stream could not play. Try again."
                else title.value.ifBlank { "Parcel radio" } + if (buffering.value) " · buffering…" else "",
                Modifier.weight(1f),
            )
            val player = controller.value
            Button({
                if (player == null) return@Button
                if (playing.value) player.pause()
                // With nothing loaded the parcel stream starts; otherwise the current item resumes, and
                // prepare retries it after a failure.
                else if (player.currentMediaItem == null) playItem(player, Uri.parse(PARCEL_STREAM_URL), "Parcel radio")
                else { player.prepare(); player.play() }
            }, enabled = player != null) { Text(if (playing.value) "Pause" else "Play") }
        }
    }
}
