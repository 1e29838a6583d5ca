package com.velvonix.companion

internal object SignInState {
    /**
     * A pending, unauthenticated code sign-in for the same username keeps its proof, so a code
     * already sent still matches; anything else gets a new proof. A saved correction is kept.
     */
    fun prepare(previous: SavedSignIn, username: String, approved: Boolean, newProof: () -> String): SavedSignIn {
        val name = username.trim()
        val pending = !approved && previous.type == "sl_code" && !previous.authenticated &&
            previous.proof.isNotBlank() && previous.username.equals(name, ignoreCase = true)
        return SavedSignIn(proof = if (pending) previous.proof else newProof(), type = "sl_code", username = name, correction = previous.correction)
    }

    /** Only the administrator who started a correction may inspect it. */
    fun mayInspect(reference: CorrectionReference, identityUuid: String): Boolean =
        Rules.validUuid(identityUuid) && reference.actorUuid.equals(identityUuid, ignoreCase = true)

    fun terminalCorrection(status: String): Boolean = status in setOf("completed", "cancelled", "failed", "expired")
}
