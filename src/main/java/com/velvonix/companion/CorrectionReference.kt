/*
 * Holds an id plus an actor uuid and username, which both default to empty strings.
 */
package com.velvonix.companion

data class CorrectionReference(val id: String, val actorUuid: String = "", val actorUsername: String = "")
