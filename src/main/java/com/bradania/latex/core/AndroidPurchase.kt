package com.bradania.latex.core

/**
 * Where Pro is bought from, by install source: inside the app through Play, or
 * on the website.
 */
object AndroidPurchase {
    /**
     * Compared exactly; a null or other installer never counts as Play.
     */
    const val PLAY_STORE = "com.android.vending"

    /** What the buy affordance opens. */
    enum class Route {
        /** Pay on the website. */
        WEB,

        /** Buy through Play. */
        PLAY,

        /** Play sold it but the product is not available: offer a reload, never the website. */
        PLAY_RELOAD,
    }

    /**
     * Whether this build sells through Play: only a non-sideload build that
     * Play installed does.
     */
    fun sellsThroughPlay(
        sideload: Boolean,
        installedByPlay: Boolean,
    ): Boolean = !sideload && installedByPlay

    /**
     * Whether the installer package is Google Play. An unknown (null) installer
     * is not.
     */
    fun installedByPlay(installer: String?): Boolean = installer == PLAY_STORE

    /**
     * Where the buy affordance goes.
     *
     * Play is offered only when the build sells through Play, Play is present
     * and the product is listed; a Play build without those gets a reload.
     * Every other build goes to the website.
     */
    fun route(
        sideload: Boolean,
        installedByPlay: Boolean,
        playPresent: Boolean,
        productListed: Boolean,
    ): Route =
        when {
            // Checked first: a sideloaded or non-Play install always goes to the website, even
            // with Play present and the product listed.
            !sellsThroughPlay(sideload, installedByPlay) -> Route.WEB
            // A Play build missing Play or the listing falls to PLAY_RELOAD, never to WEB.
            playPresent && productListed -> Route.PLAY
            else -> Route.PLAY_RELOAD
        }
}
