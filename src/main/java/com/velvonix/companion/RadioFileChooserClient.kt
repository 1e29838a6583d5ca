/*
 * Lets pages on the radio host open the system document picker for file inputs. The page's
 * callback is kept in shared state so the picker's result handler can deliver the chosen files.
 */
package com.velvonix.companion

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class RadioFileChooserClient(
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val picker: ManagedActivityResultLauncher<Intent, ActivityResult>
) : WebChromeClient() {
    override fun onShowFileChooser(webView: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // Any other host, or a missing url, gets false, so no picker is shown.
        if (Uri.parse(webView.url.orEmpty()).host != "radio.companion.example") return false
        // A still-pending earlier callback is answered with null before the new one is stored, so
        // at most one callback is held.
        fileCallback.value?.onReceiveValue(null); fileCallback.value = callback
        val requested = params.createIntent()
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        // Keeps the type the page asked for and falls back to any type when none is given.
        intent.type = requested.type ?: "*/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
        requested.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.let { intent.putExtra(Intent.EXTRA_MIME_TYPES, it) }
        // If launching fails, the stored callback gets null and is cleared, but true is still
        // returned.
        runCatching { picker.launch(intent) }.onFailure { fileCallback.value?.onReceiveValue(null); fileCallback.value = null }
        return true
    }
}
