/*
 * Exception carrying a numeric status alongside its message; status 401 clears the session.
 */
package com.velvonix.companion

class ApiRefusal(val status: Int, message: String) : Exception(message)
