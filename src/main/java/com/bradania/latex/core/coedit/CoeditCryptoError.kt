package com.bradania.latex.core.coedit

/** Any co-edit data that fails to authenticate, decode or parse. */
class CoeditCryptoError : Exception("co-edit data could not be opened or verified")
