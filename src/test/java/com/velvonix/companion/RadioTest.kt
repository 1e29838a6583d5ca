package com.velvonix.companion

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    @get:Rule(order = 0) val site = WebsiteStub()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first search that returns the first WebView under the decor view, or null if none is
     * found.
     */
    private fun web(view: View = rule.activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }

    @Test fun playLinkReachesTheServicePlayer() {
        rule.waitForIdle()
        val page = web()!!
        // Before sign-in the page carries the companion=1 query; the signed-in test below expects
        // the bare address.
        assertEquals("https://radio.companion.example/?companion=1", page.url)
        // Uri.encode keeps the slashes and colon of the track address inside the single src
        // parameter.
        val link = Uri.parse("newrome-app://play?src=" + Uri.encode("https://radio.companion.example/tracks/aurora.mp3") + "&title=Aurora")
        val tap = object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // WebViewClient callbacks belong on the main thread; true means the client consumed the
        // link instead of letting the WebView navigate.
        rule.runOnUiThread { assertTrue((page.webViewClient as RadioWebViewClient).shouldOverrideUrlLoading(page, tap)) }
        // single() fails unless the service holds exactly one session.
        val player = site.radio.get().sessions.single().player
        settle { player.currentMediaItem != null }
        assertEquals("https://radio.companion.example/tracks/aurora.mp3", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("Aurora", player.mediaMetadata.title.toString())
        // The player bar's own controller sees the same item playing.
        settle { rule.onAllNodesWithText("Aurora", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Pause").assertExists()
    }

    @Test fun signedInPageGetsItsRadioTicket() {
        signIn(rule, site, "livia.resident")
        rule.waitForIdle()
        val page = web()!!
        assertEquals("https://radio.companion.example/", page.url)
        // onPageFinished is called again on each pass because the signed-in state may arrive
        // later; Robolectric's shadow records the last evaluated script.
        settle {
            (page.webViewClient as RadioWebViewClient).onPageFinished(page, page.url!!)
            shadowOf(page).lastEvaluatedJavascript.contains("const signedIn = true;")
        }
        // The key must be a quoted run of at least 20 word characters or hyphens.
        assertTrue(Regex("const accountKey = \"[\\w-]{20,}\";").containsMatchIn(shadowOf(page).lastEvaluatedJavascript))
    }
}
