package com.bradania.latex.ui

import com.bradania.latex.core.CheckoutProduct

/**
 * The monetisation cards. [checkout] is the product to buy, or null where the offer has no checkout product
 * (PRO_FAMILY).
 */
enum class Offer(val checkout: CheckoutProduct?) {
    PRO(CheckoutProduct.PRO), PRO_FAMILY(null),
    PLUS_YEARLY(CheckoutProduct.PLUS_YEARLY), PLUS_MONTHLY(CheckoutProduct.PLUS_MONTHLY);

    /**
     * Only the two Plus plans count; PRO and PRO_FAMILY are not Plus.
     */
    val isPlus get() = this == PLUS_YEARLY || this == PLUS_MONTHLY
}
