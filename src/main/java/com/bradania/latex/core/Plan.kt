package com.bradania.latex.core

/** The plan, with the id it has on the wire. */
enum class Plan(val wire: String) {
    FREE("free"),
    /** A trial goes on the wire as a purchase; only the app tells the two apart. */
    TRIAL("pro"),
    /**
     * Same wire id as TRIAL, so wire ids are not unique across plans.
     */
    PRO("pro"),
    PLUS("plus"),
}
