package com.bradania.latex.core

/** Products a checkout can be opened for; [wire] is the name sent for each. */
enum class CheckoutProduct(val wire: String) {
    /**
     * Wire names are sent as given; keep them when renaming constants.
     */
    PRO("pro"),
    PLUS_MONTHLY("plus_monthly"),
    PLUS_YEARLY("plus_yearly"),
}
