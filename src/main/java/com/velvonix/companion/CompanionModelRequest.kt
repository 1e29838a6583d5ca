/*
 * Runs a suspending block, turns any Exception into model.message and always resets busy
 * afterwards.
 */
package com.velvonix.companion

/** Public service actions are sanitized; staff continue to receive precise diagnostics. */
internal class CompanionModelRequest(
    private val block: suspend () -> Unit,
    private val model: CompanionModel,
) {
    suspend operator fun invoke() {
        try { block() }
        catch (throwable: Exception) {
            // A 401 refusal also clears the stored session, while other failures leave the session
            // in place.
            if (throwable is ApiRefusal && throwable.status == 401) model.clearSession()
            model.message = if (model.can("admin")) throwable.message ?: "We couldn't complete the request. Please try again." else PublicCopy.error(throwable.message)
        }
        finally { model.busy = false }
    }
}
