/*
 * Maps a notification kind to a fixed title and body pair, so the shown text never depends on
 * payload content. "reminder" reuses the "event" text, and any unknown kind falls back to a
 * notification-check message.
 */
package com.velvonix.companion

internal object PushText {
    /**
     * Matching is exact and case-sensitive, so "Event" lands in the else branch.
     */
    fun forKind(kind: String): Pair<String, String> = when (kind) {
        "event" -> "Lakeside — event update" to
            "Open the app to check the event schedule."
        "job" -> "Lakeside — correction update" to
            "An administrative correction has finished. Open the app for details."
        "recruitment" -> "Lakeside - recruitment application" to
            "A recruitment application was submitted. Open Companion to review it."
        "report" -> "Lakeside — new report" to
            "A private report is available. Sign in to review it."
        "support" -> "Lakeside — support update" to
            "Your support tickets have an update. Open the app to view it privately."
        "reminder" -> "Lakeside — event update" to
            "Open the app to check the event schedule."
        else -> "Lakeside — notification check" to
            "Notifications are working. Tap to return to the app."
    }
}
