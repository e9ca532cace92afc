package com.bradania.family

/** One app's entry in the shared family catalog. */
data class FamilyProduct(
    val id: String,
    /** The iOS App Store numeric id; `null` when the app is not on iOS. The iOS liveness gate looks the app up by this id. */
    val appStoreId: String?,
    /** The app's iOS URL scheme (without `://`). `null` when the catalog has not given this app a scheme. */
    val scheme: String?,
    /** The app's icon symbol name. */
    val symbol: String,
    /** The Google Play package. `null` when not on Android. */
    val androidPackage: String?,
    /** Which download systems the app publishes. */
    val downloads: List<FamilyDownloadSystem> = emptyList(),
    /** Whether this app may be offered in a companion-launch notice. */
    val getsNotices: Boolean = true,
    /** The default for iOS liveness when no set of live App Store ids is given. */
    val liveByDefault: Boolean,
    /** The explicit Google Play liveness gate. */
    val androidLive: Boolean,
    /** Whether a desktop build is live. */
    val desktopLive: Boolean,
    /** Optional Android non-Play page. */
    val androidUrl: String? = null,
    /** Optional page for a desktop build that is not a hosted download. */
    val desktopUrl: String? = null,
    /** Optional trigger rules for companion-launch notices. */
    val notices: List<FamilyNoticeRule> = emptyList(),
    /** This app's optional remote catalog-copy override. @see FamilyProductText */
    val remoteText: FamilyProductText? = null,
    /** Whether this row matches a product wired in the current shell binary. */
    val isBundled: Boolean = true,
) {
    /** The hosted download landing for `system`, or `null` when the app does not publish it. */
    fun downloadUrl(system: FamilyDownloadSystem): String? =
        if (system in downloads) "https://family-apps.example/download/${system.path}/$id" else null

    /** The page to open for a desktop companion: the explicit `desktopUrl`, else the hosted
     * download for `system` when the app publishes one, else null. */
    fun desktopPage(system: FamilyDownloadSystem): String? =
        desktopUrl ?: downloadUrl(system)

    /** The page to open for an Android companion that has no Google Play package. */
    val androidPage: String?
        get() = androidUrl ?: downloadUrl(FamilyDownloadSystem.ANDROID)

    /**
     * Whether this product should be offered as a live companion on `platform`. For iOS, a non-null
     * `liveAppStoreIds` decides directly, while null falls back to `liveByDefault`; Android and
     * Desktop use their own gates.
     */
    fun isLive(platform: FamilyPlatform, liveAppStoreIds: Set<String>? = null): Boolean =
        when (platform) {
            FamilyPlatform.IOS -> {
                // An empty id counts as null, so an app with a blank id is never live on iOS, even
                // when liveByDefault is true.
                val appStoreId = this.appStoreId?.takeIf { it.isNotEmpty() }
                when {
                    // This is checked before the live set, so neither a set nor the default can
                    // make an app without an id live.
                    appStoreId == null -> false
                    // An empty set means no app is live. Only null falls back to liveByDefault.
                    liveAppStoreIds != null -> appStoreId in liveAppStoreIds
                    else -> liveByDefault
                }
            }
            // Android also needs somewhere to send the user: a Play package, an explicit
            // androidUrl, or a hosted ANDROID download.
            FamilyPlatform.ANDROID -> androidLive && (androidPackage != null || androidPage != null)
            // A hosted Android download doesn't count toward desktop. Any other published system
            // or an explicit desktopUrl does.
            FamilyPlatform.DESKTOP ->
                desktopLive && (
                    desktopUrl != null ||
                        downloads.any { it != FamilyDownloadSystem.ANDROID }
                    )
        }

    /** This app's catalog-copy [field] for a user whose `languages` is passed in device
     * preference order. Bundled-wins products use local text when bundled; server-wins products
     * prefer the user's languages -> bundle -> English. @see FamilyTextPrecedence */
    fun text(
        field: FamilyTextField,
        languages: List<String>,
        precedence: FamilyTextPrecedence,
        bundled: (FamilyTextField) -> String?,
    ): String {
        val remote = remoteText?.get(field).orEmpty()
        // The first listed language with non-blank remote text wins. With ["fr", "de"] and only
        // "de" present, German is used.
        val preferredRemote = languages.firstNotNullOfOrNull { language ->
            remote[language]?.takeUnless { it.isBlank() }
        }
        val englishRemote = remote["en"]?.takeUnless { it.isBlank() }
        // An unbundled row never calls bundled, so it can't pick up local text.
        val bundledText = if (isBundled) bundled(field)?.takeUnless { it.isBlank() } else null

        return when (precedence) {
            // A bundled product ignores remote copy and yields "" when its local text is missing
            // or blank.
            FamilyTextPrecedence.BUNDLED_WINS ->
                if (isBundled) bundledText.orEmpty() else preferredRemote ?: englishRemote.orEmpty()
            FamilyTextPrecedence.SERVER_WINS ->
                preferredRemote ?: bundledText ?: englishRemote.orEmpty()
        }
    }
}
