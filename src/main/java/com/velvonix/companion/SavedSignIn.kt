/*
 * Holds a saved sign-in. withoutConnection() keeps only the correction reference and resets every
 * other field to its default.
 */
package com.velvonix.companion

data class SavedSignIn(
    val proof: String = "",
    val type: String = "",
    val username: String = "",
    val authenticated: Boolean = false,
    val correction: CorrectionReference? = null,
) {
    fun withoutConnection(): SavedSignIn = SavedSignIn(correction = correction)
}
