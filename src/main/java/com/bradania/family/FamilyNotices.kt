/*
 * Chooses at most one product notice to display from a product list and a FamilyNoticeState
 * snapshot. current drops products that take no notices, were closed or are installed. It first
 * keeps any notice still inside its one-day visible window. Only after that does it apply the
 * blocked flag, the seven-day quiet period and the three-day new-install delay, and then pick a
 * never-shown product whose rule is met.
 */
package com.bradania.family

import java.time.Duration
import java.time.Instant

object FamilyNotices {
    val VISIBLE_FOR: Duration = Duration.ofDays(1)
    val QUIET_FOR: Duration = Duration.ofDays(7)
    val QUIET_AFTER_INSTALL: Duration = Duration.ofDays(3)

    fun isMet(rule: FamilyNoticeRule, counts: Map<String, Int>): Boolean {
        // A rule needs a positive count, and a missing event counts as zero, so a count of 3 with
        // 2 recorded events is unmet.
        return rule.count > 0 && (counts[rule.event] ?: 0) >= rule.count
    }

    fun isQuiet(lastShownAt: Instant?, now: Instant): Boolean {
        // Null means nothing was shown yet, so the app is not quiet.
        return lastShownAt != null && Duration.between(lastShownAt, now) < QUIET_FOR
    }

    fun isNewInstall(installedAt: Instant, now: Instant): Boolean {
        return Duration.between(installedAt, now) < QUIET_AFTER_INSTALL
    }

    fun isOnScreen(shownAt: Instant, now: Instant): Boolean {
        val elapsed = Duration.between(shownAt, now)
        // Shown 23 hours ago is on screen, 24 hours ago is not, and a shownAt after now is not.
        return !elapsed.isNegative && elapsed < VISIBLE_FOR
    }

    fun current(products: List<FamilyProduct>, state: FamilyNoticeState): FamilyNotice? {
        if (!state.enabled) return null

        val eligible = products.filter { product ->
            product.getsNotices && product.id !in state.closed && product.id !in state.installed
        }

        // A notice that is still within its visible window keeps being shown.
        eligible.forEach { product ->
            val shownAt = state.shownAt[product.id] ?: return@forEach
            if (!isOnScreen(shownAt, state.now)) return@forEach
            if (state.blocked) return null
            // If no rule is met, this falls back to the first notice, or null when the product has
            // none.
            val rule = product.notices.firstOrNull { isMet(it, state.counts) } ?: product.notices.firstOrNull()
            return FamilyNotice(product, rule)
        }

        // These checks only gate new notices, never one already on screen.
        if (state.blocked ||
            isQuiet(state.lastShownAt, state.now) ||
            isNewInstall(state.installedAt, state.now)
        ) {
            return null
        }

        // Otherwise pick the first never-shown product with a satisfied rule.
        eligible.forEach { product ->
            if (product.id in state.shownAt) return@forEach
            val rule = product.notices.firstOrNull { isMet(it, state.counts) } ?: return@forEach
            return FamilyNotice(product, rule)
        }

        return null
    }
}
