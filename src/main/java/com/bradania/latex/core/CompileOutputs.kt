package com.bradania.latex.core

import kotlinx.serialization.Serializable

/** References to the compile outputs; each may be absent. */
@Serializable
data class CompileOutputs(val pdf: String? = null, val log: String? = null, val synctex: String? = null)
