package com.velvonix.companion

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class CompanionModel(application: Application) : AndroidViewModel(application) {
   var availableUpdate by mutableStateOf<CompanionRelease?>(null)
         private set
   var updateChecking by mutableStateOf(false)
         private set
   var updateStatus by mutableStateOf("")
         private set
   fun refreshSupport(queue: Boolean = false, page: Int = 0) = request {
      check(approved && !demo) { "Sign in to view private support tickets." }
      // Cleared before the call, so the previous list never stays once a refresh has started.
      supportTickets = emptyList()
      val response = authed(json("operation" to "support_list", "staff_queue" to queue, "page" to page.coerceAtLeast(0)))
      supportTickets = response.getJSONArray("tickets").objects()
      supportStaff = response.optBoolean("staff")
      // Queue mode holds only when the response also reports staff; a non-staff response turns it
      // off.
      supportQueue = queue && supportStaff
      supportPage = response.optInt("page")
      supportMore = response.optBoolean("more")
   }

   /**
    * Cleared first, so a failed load leaves no ticket open rather than the previous one.
    */
   private suspend fun loadSupport(id: String, page: Int = 0) { supportDetail = null
      supportDetail = authed(json("operation" to "support_ticket", "ticket_id" to id, "message_page" to page.coerceAtLeast(0)))
      supportStaff = supportDetail?.optBoolean("staff") == true
   }

   fun openSupport(id: String, page: Int = 0) = request { loadSupport(id, page) }
   fun closeSupport() { supportDetail = null }

   fun createSupport(subject: String, email: String, category: String, body: String, requestId: String, done: () -> Unit) = request {
      // done runs only after the call returns, so a failed save never triggers it.
      val response = authed(json("operation" to "support_create", "subject" to subject, "email" to email, "category" to category, "body" to body, "request_id" to requestId)); done(); message = response.optString("message", "Ticket saved."); loadSupport(response.getString("ticket_id"))
   }

   fun replySupport(body: String, status: String, internal: Boolean, requestId: String, done: () -> Unit) = request {
      val ticket = supportDetail?.getJSONObject("ticket") ?: error("Open a ticket first.")
      val id = ticket.getString("ticket_id")
      // Sends the loaded ticket's revision; reloading afterwards refreshes it for the next reply.
      val response = authed(json("operation" to "support_reply", "ticket_id" to id, "revision" to ticket.getInt("revision"), "body" to body, "status" to status, "internal_note" to internal, "request_id" to requestId)); done(); message = response.optString("message", "Reply saved."); loadSupport(id)
   }

}
