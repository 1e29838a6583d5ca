/*
 * Gathers input checks for IDs, edit rights, approval links, suspension lengths and events.
 */
package com.velvonix.companion

import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

object Rules {
    fun validUuid(value: String): Boolean = runCatching {
        // The round trip rejects short forms such as "1-2-3-4-5", which fromString expands, while
        // lowercasing the input still lets uppercase hex pass.
        UUID.fromString(value).toString() == value.lowercase(Locale.ROOT)
    }.getOrDefault(false)

    fun mayEditPlayer(role: String, actor: String, target: String): Boolean =
        validUuid(actor) && validUuid(target) && (role == "owner" || !actor.equals(target, true))

    fun safeApprovalUrl(id: String): String {
        require(validUuid(id))
        return "https://admin.portal.example/admin.php?action=mobile-pair&request=$id"
    }

    /**
     * "720" gives 720, while "0", "721" or "abc" give null.
     */
    fun suspensionHours(value: String): Int? = value.toIntOrNull()?.takeIf { it in 1..720 }

    fun validEvent(title: String, description: String, start: String, timezone: String): Boolean = runCatching {
        title.isNotBlank() &&
            title.length <= 160 &&
            description.isNotBlank() &&
            description.length <= 4000 &&
            OffsetDateTime.parse(start).year in 2026..2100 &&
            timezone in ZoneId.getAvailableZoneIds()
    }.getOrDefault(false)
}
