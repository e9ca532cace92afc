package com.bradania.family

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Bundled products, the remote manifest merge, and the App Store lookup used to decide which
 * family products to list.
 */
object FamilyProducts {
    /** The remote family manifest. */
    const val REMOTE_URL = "https://family-vendor.example/family/v1.json"

    const val SITE = "https://family-vendor.example"
    const val ZOTERO_APP_STORE_ID = "YOUR_ZOTERO_APP_STORE_ID"
    const val MENDELEY_APP_STORE_ID = "YOUR_MENDELEY_APP_STORE_ID"
    const val READ_APP_STORE_ID = "YOUR_READ_APP_STORE_ID"
    const val LATEX_APP_STORE_ID = "YOUR_LATEX_APP_STORE_ID"

    /** The cadence at which the family manifest may be fetched. */
    val REFRESH_INTERVAL: Duration = Duration.ofDays(1)

    /**
     * Whether a fetch is due: never checked before, at least [REFRESH_INTERVAL]
     * since the last check, or a last check that lies in the future.
     */
    fun isDue(checkedAt: Instant?, now: Instant): Boolean {
        if (checkedAt == null) return true
        val elapsed = Duration.between(checkedAt, now)
        // A clock set backwards forces a fetch
        if (elapsed.isNegative) return true
        // Exactly one interval counts as due. A check at 09:00 is due again from 09:00 the next
        // day.
        return elapsed >= REFRESH_INTERVAL
    }

    /**
     * This order becomes the order of the merged list. Bundled products come first, and
     * manifest-only ones follow.
     */
    val bundled: List<FamilyProduct> = listOf(
        FamilyProduct(
            id = "zotero",
            appStoreId = ZOTERO_APP_STORE_ID,
            scheme = "bradania-zotero",
            symbol = "books.vertical",
            androidPackage = "com.bradania.zotero",
            downloads = FamilyDownloadSystem.entries,
            liveByDefault = true,
            androidLive = true,
            desktopLive = true,
        ),
        FamilyProduct(
            id = "mendeley",
            appStoreId = MENDELEY_APP_STORE_ID,
            scheme = "bradania-mendeley",
            symbol = "books.vertical",
            androidPackage = "com.bradania.mendeley",
            downloads = FamilyDownloadSystem.entries,
            liveByDefault = true,
            androidLive = true,
            desktopLive = true,
        ),
        FamilyProduct(
            id = "read",
            appStoreId = READ_APP_STORE_ID,
            scheme = "bradania-read",
            symbol = "graduationcap",
            androidPackage = "com.bradania.read",
            downloads = FamilyDownloadSystem.entries - FamilyDownloadSystem.MAC,
            liveByDefault = true,
            androidLive = true,
            desktopLive = true,
        ),
        FamilyProduct(
            id = "latex",
            appStoreId = LATEX_APP_STORE_ID,
            scheme = "bradania-latex",
            symbol = "function",
            androidPackage = "com.bradania.latex",
            downloads = listOf(FamilyDownloadSystem.ANDROID),
            liveByDefault = false,
            androidLive = false,
            desktopLive = false,
        ),
    )

    /**
     * The bundled products, each with the notice rules configured for its id
     * (none when the map has no entry for it).
     */
    fun bundled(rules: Map<String, List<FamilyNoticeRule>>): List<FamilyProduct> =
        bundled.map { product -> product.copy(notices = rules[product.id].orEmpty()) }

    // The merged family line: manifest entries are matched by id to the bundled
    // products. A non-empty remote value wins, a blank or absent one leaves the
    // bundled default. An entry flagged hidden is withheld from the family line.
    // Products known only from the manifest are added when they have a name and
    // either a store id or a live platform with something to open.
    fun merged(
        bundled: List<FamilyProduct>,
        remote: FamilyProductList?,
    ): List<FamilyProduct> {
        // With no manifest, the bundled list is returned unchanged, including the notices already
        // set on it.
        if (remote == null) return bundled
        val merged = mutableListOf<FamilyProduct>()

        for (product in bundled) {
            // Only the first manifest entry with a matching id is used. Later entries with the
            // same id do not affect this product.
            val entry = remote.products.firstOrNull { it.id == product.id }
            if (entry == null) {
                merged += product // absent from the manifest
            } else if (entry.hidden != true) {
                // Strings fall back when null or empty. Booleans, URLs, rules and text fall back
                // only when null, so an empty rules list from the manifest clears the bundled
                // notices.
                merged += product.copy(
                    appStoreId = entry.appStoreId?.takeIf { it.isNotEmpty() } ?: product.appStoreId,
                    scheme = entry.scheme?.takeIf { it.isNotEmpty() } ?: product.scheme,
                    symbol = entry.symbol?.takeIf { it.isNotEmpty() } ?: product.symbol,
                    androidLive = entry.android?.live ?: product.androidLive,
                    androidPackage = entry.android?.packageName?.takeIf { it.isNotEmpty() }
                        ?: product.androidPackage,
                    androidUrl = entry.android?.url ?: product.androidUrl,
                    desktopLive = entry.desktop?.live ?: product.desktopLive,
                    desktopUrl = entry.desktop?.url ?: product.desktopUrl,
                    notices = entry.rules ?: product.notices,
                    remoteText = entry.text ?: product.remoteText,
                )
            }
        }
        // Products known only from the manifest
        for (entry in remote.products) {
            if (entry.hidden == true) continue
            // Ids handled in the first loop are skipped here, so a bundled product is never added
            // twice or brought back after being hidden.
            if (bundled.any { it.id == entry.id }) continue
            // Without a bundled default to show, a manifest-only product needs text with a
            // non-empty name.
            val text = entry.text ?: continue
            if (text.name.isNullOrEmpty()) continue
            val appStoreId = entry.appStoreId?.takeIf { it.isNotEmpty() }
            val androidPackage = entry.android?.packageName?.takeIf { it.isNotEmpty() }
            // The live flag alone is not enough: without a package name or URL there is nothing to
            // open, so the product is not live.
            val androidLive = entry.android?.live == true &&
                (androidPackage != null || entry.android?.url != null)
            val desktopLive = entry.desktop?.live == true && entry.desktop?.url != null
            if (appStoreId != null || androidLive || desktopLive) {
                // Manifest-only products always have liveByDefault set to false, and the
                // symbol defaults to "app".
                merged += FamilyProduct(
                    id = entry.id,
                    appStoreId = appStoreId,
                    scheme = entry.scheme,
                    symbol = entry.symbol?.takeIf { it.isNotEmpty() } ?: "app",
                    androidPackage = androidPackage,
                    liveByDefault = false,
                    androidLive = androidLive,
                    desktopLive = desktopLive,
                    androidUrl = entry.android?.url,
                    desktopUrl = entry.desktop?.url,
                    notices = entry.rules ?: emptyList(),
                    remoteText = text,
                )
            }
        }
        return merged
    }

    /**
     * The products other than [current] that are live on [platform].
     */
    fun listed(
        products: List<FamilyProduct>,
        current: String,
        platform: FamilyPlatform,
        liveAppStoreIds: Set<String>? = null,
    ): List<FamilyProduct> =
        products.filter { product -> product.id != current && product.isLive(platform, liveAppStoreIds) }

    // The Apple Lookup request for the non-empty App Store ids; null without any.
    fun lookupUrl(appStoreIds: List<String>): String? {
        val ids = appStoreIds.filter { it.isNotEmpty() }
        return if (ids.isEmpty()) null else ids.joinToString(",", prefix = "https://itunes.apple.com/lookup?id=")
    }

    // The set of numeric store ids in a Lookup response. A response that is
    // not the expected shape yields null; a valid empty result yields the
    // empty set.
    fun liveAppStoreIds(fromLookup: String): Set<String>? {
        // Malformed JSON or a non-object root returns null instead of throwing. This lets a failed
        // lookup be told apart from one with no results.
        val root = runCatching { Json.parseToJsonElement(fromLookup) }.getOrNull() as? JsonObject
            ?: return null
        val results = root["results"] as? JsonArray ?: return null
        // Results without an integer trackId are skipped. Ids become decimal strings so they
        // compare with appStoreId values, for example 123 gives "123".
        return results.mapNotNull { element: JsonElement ->
            ((element as? JsonObject)?.get("trackId") as? JsonPrimitive)?.longOrNull?.toString()
        }.toSet()
    }
}
