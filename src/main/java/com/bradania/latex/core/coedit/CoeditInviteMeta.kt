/*
 * Serializable invite metadata; @Required makes v mandatory in decoded JSON despite its default,
 * and the second constructor base64url-encodes raw owner key bytes.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class CoeditInviteMeta(
    val name: String,
    val owner: String,
    /** Base64url form of the owner's key bytes. */
    val ownerKey: String,
    @Required val v: Int = 1,
) {
    constructor(name: String, owner: String, ownerKey: ByteArray) :
        this(name, owner, Base64URL.encode(ownerKey))
}
