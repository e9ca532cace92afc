package com.bradania.latex.android

// Edge-to-edge navigation bar scrim swatches for the light and dark
// appearance.
internal val LIGHT_SCRIM = android.graphics.Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
/**
 * The dark swatch is about half opaque (alpha 0x80); the light one is about 90% (0xE6).
 */
internal val DARK_SCRIM = android.graphics.Color.argb(0x80, 0x1B, 0x1B, 0x1B)
