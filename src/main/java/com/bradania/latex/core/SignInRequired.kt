package com.bradania.latex.core

/**
 * The provider needs the user to sign in before its data can be read. It holds no response data,
 * only its message.
 */
class SignInRequired : Exception("sign in required")
