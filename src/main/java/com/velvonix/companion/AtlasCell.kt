/*
 * Value pairing an atlas name with a row and column position.
 */
package com.velvonix.companion

internal data class AtlasCell(val atlas: String, val row: Int, val column: Int)
