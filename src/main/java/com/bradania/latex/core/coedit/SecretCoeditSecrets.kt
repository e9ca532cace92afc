/*
 * Keeps each project's coedit secrets as JSON text in a SecretStore, one entry per project.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.SecretStore
import com.bradania.latex.core.wireJson

/**
 * CoeditSecretStore over [SecretStore], one entry per project.
 */
class SecretCoeditSecrets(private val store: SecretStore) : CoeditSecretStore {
    /**
     * For example, project "thesis" is stored under the key "coedit.thesis".
     */
    private fun name(project: String) = "coedit.$project"

    override fun load(project: String): CoeditSecrets? =
        store.get(name(project))?.let {
            // An entry that fails to decode loads as null, the same as a missing entry.
            runCatching { wireJson.decodeFromString(CoeditSecrets.serializer(), it) }.getOrNull()
        }

    // Saving null removes the stored entry.
    override fun save(secrets: CoeditSecrets?, project: String) {
        if (secrets == null) {
            store.remove(name(project))
            return
        }
        store.put(name(project), wireJson.encodeToString(CoeditSecrets.serializer(), secrets))
    }
}
