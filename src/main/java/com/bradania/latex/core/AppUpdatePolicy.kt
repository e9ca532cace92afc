/*
 * Decides whether the running app must, should or need not update by comparing its version and
 * optional build against the minimum and latest values in an AppUpdateInfo, and judges when the
 * last check is old enough to repeat; a Decision carries the highest advertised version and build
 * plus the link.
 */
package com.bradania.latex.core

import kotlin.collections.maxOrNull
import kotlin.collections.maxWithOrNull

object AppUpdatePolicy {
    data class Decision(
        val kind: Kind,
        val version: String? = null,
        val build: Int? = null,
        val url: String? = null,
    ) {
        /**
         * Joins version and build with "+", so "2.1" and build 40 give "2.1+40"; a null part stays
         * empty.
         */
        val noticeKey: String get() = "${version ?: ""}+${build ?: ""}"

        companion object {
            val NONE = Decision(Kind.NONE)
        }
    }

    enum class Kind { NONE, RECOMMENDED, REQUIRED }

    /**
     * Six hours.
     */
    const val CHECK_INTERVAL_MILLIS = 6L * 60 * 60 * 1000

    fun decide(version: String, build: Int?, info: AppUpdateInfo): Decision {
        if (!AppUpdateInfo.isVersion(version)) return Decision.NONE
        val latestVersion = listOfNotNull(info.latestVersion, info.minimumVersion)
            .maxWithOrNull(Comparator { a, b -> AppUpdateInfo.compareVersions(a, b) })
        // Stays null unless the caller knows its own build.
        val latestBuild = build?.let {
            listOfNotNull(info.latestBuild, info.minimumBuild).maxOrNull()
        }

        // Checked before latest, so falling below the minimum gives REQUIRED even when also below
        // latest.
        if (isBelow(version, info.minimumVersion) || isBelowBuild(build, info.minimumBuild)) {
            return Decision(Kind.REQUIRED, latestVersion, latestBuild, info.url)
        }
        if (isBelow(version, info.latestVersion) || isBelowBuild(build, info.latestBuild)) {
            return Decision(Kind.RECOMMENDED, latestVersion, latestBuild, info.url)
        }
        return Decision.NONE
    }

    private fun isBelow(version: String, minVersion: String?): Boolean =
        minVersion != null && AppUpdateInfo.compareVersions(version, minVersion) < 0

    private fun isBelowBuild(build: Int?, minBuild: Int?): Boolean =
        build != null && minBuild != null && build < minBuild

    fun isStale(lastCheckedAtMillis: Long?, nowMillis: Long): Boolean {
        if (lastCheckedAtMillis == null) return true
        if (nowMillis - lastCheckedAtMillis >= CHECK_INTERVAL_MILLIS) return true
        // Clock moved backwards — don't trust the stored timestamp.
        if (nowMillis < lastCheckedAtMillis) return true
        return false
    }
}
