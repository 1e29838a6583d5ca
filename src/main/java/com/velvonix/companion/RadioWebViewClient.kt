/*
 * Drives the embedded radio WebView by routing link clicks, reporting load state and failures to
 * Compose state, and injecting theming and script once a radio page finishes. Custom-scheme links
 * act only on tapped main-frame navigations from the radio host: signin switches the model's
 * screen, and play starts playback for https sources on listed hosts. Embedded radio URLs load in
 * place, tapped https links elsewhere go to an external activity, and everything else is blocked.
 */
package com.velvonix.companion

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class RadioWebViewClient(
    private val vm: CompanionModel,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val pageFailed: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val onBackAvailable: ((() -> Unit)?) -> Unit,
    private val appearance: Appearance,
    private val stylesheet: String,
    private val section: String,
    private val tools: String,
    private val accountKey: State<String>,
    private val approved: State<Boolean>,
    private val catalogFinished: MutableState<Boolean>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Custom-scheme links are always consumed, even when the checks below reject them, so
        // WebView never tries to load them.
        if (request.url.scheme == "newrome-app") {
            if (request.isForMainFrame && request.hasGesture() && Uri.parse(view.url.orEmpty()).host == "radio.companion.example") {
                when (request.url.host) {
                    "signin" -> vm.screen = "Sign in"
                    "play" -> {
                        val source = Uri.parse(request.url.getQueryParameter("src").orEmpty())
                        // The title is capped at 160 characters, and a missing parameter gives an
                        // empty title.
                        val title = request.url.getQueryParameter("title").orEmpty().take(160)
                        if (source.scheme == "https" && source.userInfo == null && source.port in listOf(-1, 443) && source.host in listOf("radio.companion.example", "companion.example", "www.companion.example")) {
                            playInRadioService(context, source, title)
                        }
                    }
                }
            }
            return true
        }
        // Returning false lets WebView load embedded radio URLs itself.
        if (isEmbeddedRadioUrl(request.url)) return false
        // Other pages open in the external browser when the user taps an https link
        if (request.isForMainFrame && request.hasGesture()) {
            if (request.url.scheme == "https") {
                // runCatching drops failures such as no app being able to open the link.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
            }
        }
        // Non-https links and untapped or subframe navigations are blocked without opening
        // anything.
        return true
    }

    /**
     * Main-frame network and HTTP errors both end here, which clears loading and shows one fixed
     * message.
     */
    private fun showFailure(url: Uri) {
        loading.value = false
        pageFailed.value = true
        error.value = "The Radio page could not load. Try again or open it in your browser."
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) showFailure(request.url)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        if (request.isForMainFrame) showFailure(request.url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        loading.value = true
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Gives the screen a back action only while history exists, and refreshes it after each
        // finished page.
        onBackAvailable(if (view.canGoBack()) {{ view.goBack() }} else null)
        loading.value = false
        // Injection runs only for the radio host, and the script rechecks the origin and a
        // radio-site body class. stylesheet, accountKey and approved are spliced in as JavaScript
        // expressions and tools as statements. catalogFinished is set right after the script is
        // queued, not after it runs.
        if (Uri.parse(url).host == "radio.companion.example") {
            // The lowercased theme name becomes the nr- body class; for example, a name of Dark
            // gives nr-dark.
            val theme = appearance.name.lowercase()
            // Applies the app theme and companion layout to the radio page
            view.evaluateJavascript(
                """
                                    if (location.origin === "https://radio.companion.example" && document.body.classList.contains("radio-site")) {
                                        document.body.classList.add("nr-android", "nr-$theme");
                                        if (!document.getElementById("nr-android-theme")) {
                                            const sheet = document.createElement("style");
                                            sheet.id = "nr-android-theme";
                                            sheet.textContent = $stylesheet;
                                            document.head.append(sheet);
                                        }
                                        if (new URLSearchParams(location.search).get("companion") === "1") {
                                            document.body.classList.add("nr-catalog");
                                            const albums = document.querySelector(".radio-chips");
                                            const search = document.querySelector("form[role=search]");
                                            if (albums && search) search.before(albums);
                                        }
                                        const options = document.querySelector(".radio-player-options");
                                        if (options && "$section" !== "Radio") options.open = true;
                                        const accountKey = ${accountKey.value};
                                        const signedIn = ${approved.value};
                                        $tools
                                    }
                                    """.trimIndent(),
                null
            ); catalogFinished.value = true
        }
    }
}
