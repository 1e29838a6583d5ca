package com.velvonix.companion

enum class UpdateDecision { AVAILABLE, CURRENT, UNSUPPORTED }

object UpdatePolicy {
    /**
     * Only a newer build of this same package is offered, and only on a phone its minSdk allows.
     */
    fun evaluate(release: CompanionRelease, installedPackage: String, installedVersion: Long, deviceApiLevel: Int): UpdateDecision = when {
        release.packageName != installedPackage || release.versionCode <= installedVersion -> UpdateDecision.CURRENT
        deviceApiLevel < release.minSdk -> UpdateDecision.UNSUPPORTED
        else -> UpdateDecision.AVAILABLE
    }
}
