package com.velvonix.companion

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.provider.FirebaseInitProvider
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs stubs/website.py on a free port for one test and points the app at it. */
class WebsiteStub : ExternalResource() {
    private lateinit var process: Process
    private val lines = Collections.synchronizedList(mutableListOf<String>())
    var port = 0
        private set
    /** The radio service the player bar binds to; destroyed after each test, as media3 allows one session per id. */
    val radio = Robolectric.buildService(ParcelRadioService::class.java)

    override fun before() {
        // Android starts the manifest's providers (Firebase, WorkManager) with the app; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Robolectric binds a service only to a binder it is handed; without one, the player bar's
        // MediaController is told of a null component and crashes.
        radio.create()
        shadowOf(radio.get().application).setComponentNameAndServiceForBindService(ComponentName(radio.get(), ParcelRadioService::class.java), radio.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        process = ProcessBuilder("python3", "stubs/website.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Thread { process.inputStream.bufferedReader().forEachLine { lines += it } }.apply { isDaemon = true }.start()
        port = await { lines.firstNotNullOfOrNull { Regex("listening on (\\d+)").find(it)?.groupValues?.get(1)?.toInt() } }
        System.setProperty("companion.api", "http://127.0.0.1:$port/mobile-api.php")
        System.setProperty("companion.updates", "http://127.0.0.1:$port/companion-release.php")
    }

    override fun after() { process.destroy(); radio.destroy() }

    fun output(): List<String> = synchronized(lines) { lines.toList() }

    fun code(username: String): String = printed("sign-in code for $username: ").substringAfterLast(' ')

    /** The last line the stand-in printed that starts so, waiting for it. */
    fun printed(start: String): String = await { output().lastOrNull { it.startsWith(start) } }

    fun approve(sessionId: String, username: String) = post("admin.php?action=mobile-pair&request=$sessionId", "username=$username")

    /** Posts a website form, as a browser would. */
    fun post(path: String, form: String) {
        val connection = URL("http://127.0.0.1:$port/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(form.toByteArray()) }
        check(connection.responseCode == 200) { "$path refused: ${connection.responseCode}" }
    }

    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) value()?.let { return it } ?: Thread.sleep(20)
        error("the website stand-in did not answer: ${output()}")
    }
}

/** Waits until the model's request has finished and the UI has settled. */
fun ComposeTestRule.idle(vm: CompanionModel) {
    settle { !vm.busy }
    waitForIdle()
}

/** Runs the main looper until the condition holds (background work posts back to it). */
fun settle(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    } while (!condition())
}

/** Signs in through the model's own code sign-in and returns the activity's model. */
fun signIn(rule: AndroidComposeTestRule<*, MainActivity>, site: WebsiteStub, username: String): CompanionModel {
    val vm = ViewModelProvider(rule.activity)[CompanionModel::class.java]
    rule.idle(vm)
    rule.runOnIdle { vm.requestLoginCode(username) }
    rule.idle(vm)
    val code = site.code(username)
    rule.runOnIdle { vm.verifyLoginCode(code) }
    rule.idle(vm)
    check(vm.approved) { vm.message }
    return vm
}

/** Opens a screen through the app's menu. */
fun AndroidComposeTestRule<*, MainActivity>.go(screen: String) {
    onNodeWithContentDescription("Menu").performClick()
    onNode(hasText(PublicCopy.screen(screen)) and hasClickAction()).performScrollTo().performClick()
    waitForIdle()
}

/** Taps a labelled control and waits for the request it starts. */
fun AndroidComposeTestRule<*, MainActivity>.tap(label: String, substring: Boolean = false) {
    idle(ViewModelProvider(activity)[CompanionModel::class.java])
    onNode(hasText(label, substring) and hasClickAction()).performScrollTo().performClick()
    idle(ViewModelProvider(activity)[CompanionModel::class.java])
}

fun AndroidComposeTestRule<*, MainActivity>.type(field: String, text: String) = onNodeWithText(field).performScrollTo().performTextInput(text)
