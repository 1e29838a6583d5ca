/*
 * Holds one app release's identity, version, minimum SDK, checksum, notes and download locations.
 */
package com.velvonix.companion

data class CompanionRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val sha256: String,
    val notes: String,
    val downloadUrl: String,
    val pageUrl: String
)
