package com.bradania.latex.core.coedit

/** Where per-project co-edit secrets persist on this device. */
interface CoeditSecretStore {
    /**
     * Null means nothing is stored for this project. Save takes the secrets before the project.
     */
    fun load(project: String): CoeditSecrets?
    fun save(secrets: CoeditSecrets?, project: String)
}
