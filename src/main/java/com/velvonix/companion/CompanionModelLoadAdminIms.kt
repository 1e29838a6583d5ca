/*
 * Requests one admin_im_list page, sending before only when it is non-null. It then replaces the
 * model's message list and more flag with the reply.
 */
package com.velvonix.companion

internal class CompanionModelLoadAdminIms(
    private val before: Long?,
    private val model: CompanionModel,
) {
    suspend operator fun invoke() {
        val body = json("operation" to "admin_im_list")
        before?.let { body.put("before", it) }
        val result = model.authed(body)
        model.adminIms = result.getJSONArray("messages").objects()
        // A missing more field reads as false.
        model.adminImsMore = result.optBoolean("more")
    }
}
