/*
 * Turns internal screen names, category codes, status values and error messages into user-facing
 * wording. Each function is a pure lookup with a fallback.
 */
package com.velvonix.companion

import java.util.Locale

object PublicCopy {
    fun screen(value: String): String = when (value) {
        "Setup" -> "Settings"
        "Inbox" -> "Reports"
        "Admin" -> "Administration"
        else -> value
    }

    fun category(value: String): String = when {
        value == "bug" -> "Report a problem"
        value == "app" -> "Companion app"
        // The empty check must come first because substring(0, 1) throws on an empty string;
        // otherwise "feature" becomes "Feature".
        value.isEmpty() -> value
        else -> value.substring(0, 1).uppercase(Locale.ROOT) + value.substring(1)
    }

    fun status(value: String): String = when (value) {
        "open" -> "Open"
        "waiting" -> "Waiting for a reply"
        "resolved" -> "Resolved"
        "closed" -> "Closed"
        else -> "Updated"
    }

    /**
     * The order of checks matters: a message like "HTTP timeout" matches the first pattern and is
     * reported as service unavailable. Text matching neither pattern is shown unchanged.
     */
    fun error(message: String?): String {
        val text = message.orEmpty()
        return when {
            text.isBlank() -> "We couldn't complete that request. Please try again."
            text.contains(Regex("SQL|migration|backend|PDO|Firebase|PUSH_|HTTP|app JSON|service unavailable", RegexOption.IGNORE_CASE)) ->
                "The service is temporarily unavailable. Please try again later."
            text.contains(Regex("resolve host|timeout|timed out|failed to connect|network|socket|SSL|connection reset", RegexOption.IGNORE_CASE)) ->
                "Couldn't connect. Check your internet connection and try again."
            else -> text
        }
    }
}
