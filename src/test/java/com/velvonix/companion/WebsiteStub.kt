package com.velvonix.companion

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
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

    override fun before() {
        // Android starts the manifest's providers (Firebase, WorkManager) with the app; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        process = ProcessBuilder("python3", "stubs/website.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Thread { process.inputStream.bufferedReader().forEachLine { lines += it } }.apply { isDaemon = true }.start()
        port = await { lines.firstNotNullOfOrNull { Regex("listening on (\\d+)").find(it)?.groupValues?.get(1)?.toInt() } }
        System.setProperty("companion.api", "http://127.0.0.1:$port/mobile-api.php")
        System.setProperty("companion.updates", "http://127.0.0.1:$port/companion-release.php")
    }

    override fun after() { process.destroy() }

    fun output(): List<String> = synchronized(lines) { lines.toList() }

    fun code(username: String): String =
        await { output().lastOrNull { it.startsWith("sign-in code for $username: ") }?.substringAfterLast(' ') }

    fun approve(sessionId: String, username: String) {
        val connection = URL("http://127.0.0.1:$port/admin.php?action=mobile-pair&request=$sessionId").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("username=$username".toByteArray()) }
        check(connection.responseCode == 200) { "approval refused: ${connection.responseCode}" }
    }

    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) value()?.let { return it } ?: Thread.sleep(20)
        error("the website stand-in did not answer: ${output()}")
    }
}

/** Waits until the model's request has finished and the UI has settled. */
fun ComposeTestRule.idle(vm: CompanionModel) {
    val end = System.currentTimeMillis() + 15_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "still busy: ${vm.message}" }
        Thread.sleep(10)
    } while (vm.busy)
    waitForIdle()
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
