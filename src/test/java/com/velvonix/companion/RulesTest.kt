/*
 * Plain JVM tests, with no Android runner, of the app's pure rule objects: reuse of sign-in
 * proofs, ownership of corrections, update offers, support text limits, player and event checks,
 * event time display, and public error wording. Each test feeds boundary inputs and checks the
 * decision or text that comes back.
 */
package com.velvonix.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Two ids in canonical UUID form that differ only in their digits.
     */
    private val me = "11111111-1111-4111-8111-111111111111"
    private val other = "22222222-2222-4222-8222-222222222222"

    @Test fun signInReusesOnlyAPendingCodeProofForTheSameName() {
        val pending = SavedSignIn("old", "sl_code", "livia.resident", correction = CorrectionReference("job", me))
        // The pending proof is kept because the name matches after trimming and ignoring case; the
        // stored name becomes the trimmed text as typed.
        val same = SignInState.prepare(pending, " Livia.Resident ", false) { "new" }
        assertEquals(SavedSignIn("old", "sl_code", "Livia.Resident", correction = CorrectionReference("job", me)), same)
        assertEquals("new", SignInState.prepare(pending, "marcus.resident", false) { "new" }.proof)
        // A true third argument forces a new proof, as do an authenticated or typeless saved
        // state.
        assertEquals("new", SignInState.prepare(pending, "livia.resident", true) { "new" }.proof)
        assertEquals("new", SignInState.prepare(pending.copy(authenticated = true), "livia.resident", false) { "new" }.proof)
        assertEquals("new", SignInState.prepare(pending.copy(type = ""), "livia.resident", false) { "new" }.proof)
    }

    @Test fun correctionsBelongToTheirAdministratorAndEndOnTerminalStatus() {
        // Administrator ids compare without regard to case, and an empty id never matches, even an
        // empty one.
        assertTrue(SignInState.mayInspect(CorrectionReference("job", me.uppercase()), me))
        assertFalse(SignInState.mayInspect(CorrectionReference("job", other), me))
        assertFalse(SignInState.mayInspect(CorrectionReference("job", ""), ""))
        assertTrue(SignInState.terminalCorrection("completed") && SignInState.terminalCorrection("cancelled"))
        assertFalse(SignInState.terminalCorrection("queued") || SignInState.terminalCorrection("previewed"))
    }

    @Test fun updatesAreOfferedOnlyForANewerBuildThePhoneSupports() {
        // The cases show the release's build 22 and its 26 acting as the newest build and the
        // lowest supported SDK.
        val release = CompanionRelease("com.velvonix.companion.test", 22, "0.9.1", 26, "", "", "https://d", "https://p")
        assertEquals(UpdateDecision.AVAILABLE, UpdatePolicy.evaluate(release, "com.velvonix.companion.test", 21, 26))
        assertEquals(UpdateDecision.CURRENT, UpdatePolicy.evaluate(release, "com.velvonix.companion.test", 22, 35))
        assertEquals(UpdateDecision.CURRENT, UpdatePolicy.evaluate(release, "com.other", 21, 35))
        // Installed build 21 is older, but SDK 25 is below 26.
        assertEquals(UpdateDecision.UNSUPPORTED, UpdatePolicy.evaluate(release, "com.velvonix.companion.test", 21, 25))
    }

    @Test fun supportLimitsCountUtf8Bytes() {
        // é takes 2 bytes and € takes 3 in UTF-8, so 2 + 2 + 3 = 7.
        assertEquals(7, SupportRules.bytes("éé€"))
        // The subject is trimmed before counting, so 160 bytes pass while 81 é (162 bytes) fail. A
        // message of 3000 é (6000 bytes) passes and one of 3001 fails.
        assertTrue(SupportRules.validSubject(" " + "a".repeat(160) + " ") && SupportRules.validMessage("é".repeat(3000)))
        assertFalse(SupportRules.validSubject("é".repeat(81)) || SupportRules.validSubject("  ") || SupportRules.validMessage("é".repeat(3001)))
        assertEquals("general", supportCategoryLabels.labels.keys.first())
        assertEquals("Waiting for a reply", SupportRules.threadStatusLabels["waiting"])
    }

    @Test fun playerAndEventRules() {
        assertFalse(Rules.validUuid("1-1-1-1-1"))
        assertTrue(Rules.mayEditPlayer("admin", me, other) && Rules.mayEditPlayer("owner", me, me))
        // Ids differing only in case count as the same player, so an admin may not edit their own.
        assertFalse(Rules.mayEditPlayer("admin", me, me.uppercase()))
        // Only whole numbers from 1 to 720 are accepted; 0 and non-numbers give null.
        assertEquals(listOf(null, 1, 720, null), listOf("0", "1", "720", "x").map(Rules::suspensionHours))
        assertTrue(Rules.validEvent("Gathering", "At the forum", "2027-01-05T20:00:00-05:00", "America/New_York"))
        // The same event starting in 2025 is refused while the 2027 start passes; an unknown zone
        // id is refused too.
        assertFalse(Rules.validEvent("Gathering", "At the forum", "2025-01-05T20:00:00-05:00", "America/New_York"))
        assertFalse(Rules.validEvent("Gathering", "At the forum", "2027-01-05T20:00:00-05:00", "Mars/Base"))
    }

    @Test fun timesShowInTheEventsZoneAndEditorStartsThere() {
        // A zone-less stored time is read as UTC and shown in the event's zone, so 00:00 UTC
        // becomes 20:00 EDT on the previous day at UTC−4.
        assertEquals("2026-10-24 20:00 EDT", displayTime("2026-10-25 00:00:00", "America/New_York"))
        assertEquals("2026-10-25 00:00 UTC", displayTime("2026-10-25T00:00:00Z", "UTC"))
        // Text that cannot be parsed is returned unchanged.
        assertEquals("soon", displayTime("soon"))
        assertEquals("2026-10-24T20:00:00-04:00", EventTimes.initial("2026-10-25 00:00:00", "America/New_York"))
    }

    @Test fun publicErrorsHideServiceDetails() {
        assertEquals("The service is temporarily unavailable. Please try again later.", PublicCopy.error("HTTP timeout"))
        assertEquals("Couldn't connect. Check your internet connection and try again.", PublicCopy.error("Connection reset by peer"))
        assertEquals("We couldn't complete that request. Please try again.", PublicCopy.error(null))
        // Unrecognised text is shown as is, while known technical failures and null map to fixed
        // wording.
        assertEquals("Ticket changed meanwhile.", PublicCopy.error("Ticket changed meanwhile."))
    }
}
