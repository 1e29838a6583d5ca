/*
 * Holds the size limits and display labels for support threads. Subject and message checks count
 * UTF-8 bytes, not characters, and SupportLabels keeps value-to-label pairs in the order they were
 * given, for menus.
 */
package com.velvonix.companion

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable

internal object SupportRules {
    /**
     * Counts encoded bytes, so a letter such as "é" uses 2 of the limit.
     */
    fun bytes(text: String): Int = text.toByteArray(Charsets.UTF_8).size

    /**
     * The subject is trimmed before measuring; the message is not.
     */
    fun validSubject(subject: String): Boolean = subject.isNotBlank() && bytes(subject.trim()) <= 160

    fun validMessage(message: String): Boolean = message.isNotBlank() && bytes(message) <= 6000

    val threadStatusLabels = SupportLabels("open" to "Open", "waiting" to "Waiting for a reply", "resolved" to "Resolved", "closed" to "Closed")
}

internal val supportCategoryLabels = SupportLabels("general" to "General", "account" to "Account", "app" to "Companion app", "bug" to "Report a problem")

/**
 * Values and their labels, in menu order. forEach is inline, so a menu can emit its items from it.
 */
internal class SupportLabels(vararg entries: Pair<String, String>) {
    // With a repeated key, the later label wins but the key keeps its first position.
    val labels = linkedMapOf(*entries)

    operator fun get(value: String): String? = labels[value]

    inline fun forEach(action: (value: String, label: String) -> Unit) { for ((value, label) in labels) action(value, label) }
}

@Composable
internal fun supportDropdownItem(text: @Composable () -> Unit, onClick: () -> Unit) = DropdownMenuItem(text = text, onClick = onClick)
