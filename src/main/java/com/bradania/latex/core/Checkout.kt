package com.bradania.latex.core

/**
 * What a purchase needs here: a URL to open and an identifier to poll against.
 *
 * [transactionId] may be null.
 */
class Checkout(val url: String, val transactionId: String?)
