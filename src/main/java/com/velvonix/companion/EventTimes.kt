/*
 * Converts event timestamps between the stored UTC "yyyy-MM-dd HH:mm:ss" form and zoned strings.
 * EventTimes.initial produces an editor-ready ISO string with an offset for a named zone.
 * displayTime renders any of three accepted input formats as a short zoned label and returns the
 * input unchanged when none of them parse.
 */
package com.velvonix.companion

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal object EventTimes {
    private val sql = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val editor = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    /**
     * With no saved value, it proposes one hour from now cut to the minute, so 10:17:42Z becomes
     * 11:17:00Z. Otherwise savedUtc is read as UTC wall-clock time. An unknown zone or a malformed
     * savedUtc throws.
     */
    fun initial(
        savedUtc: String?,
        zone: String,
        now: Instant = Instant.now(),
    ): String {
        val instant =
            if (savedUtc.isNullOrBlank()) {
                now.plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES)
            } else {
                LocalDateTime
                    .parse(savedUtc, sql)
                    .toInstant(ZoneOffset.UTC)
            }
        // XXX prints Z for a zero offset and a form such as +02:00 otherwise.
        return instant.atZone(ZoneId.of(zone)).format(editor)
    }
}

internal fun displayTime(
    value: String,
    timezone: String = "",
): String {
    // An empty or invalid timezone falls back to the device zone instead of throwing.
    val zone = runCatching { ZoneId.of(timezone) }.getOrElse { ZoneId.systemDefault() }
    // Tries an ISO instant first, then an ISO date-time with an offset, then the SQL-style form
    // read as UTC; the first one that parses wins.
    val instant =
        runCatching { Instant.parse(value) }
            .recoverCatching { OffsetDateTime.parse(value).toInstant() }
            .recoverCatching {
                LocalDateTime
                    .parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .toInstant(ZoneOffset.UTC)
            }.getOrNull() ?: return value
    return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z").format(instant.atZone(zone))
}
