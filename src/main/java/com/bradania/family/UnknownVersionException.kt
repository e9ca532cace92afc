package com.bradania.family

import kotlinx.serialization.SerializationException

/** Thrown when a family file carries an unknown version. */
class UnknownVersionException(val version: Int?) :
    SerializationException("Unknown family file version: $version")
