package com.bradania.latex.core

import kotlinx.serialization.KSerializer

/**
 * Error codes of a computer job, thrown as [ComputerError.Job], and [reply], the
 * check that a job's answer is decoded through.
 */
object ComputerJob {
    /** Refused at the host. */
    const val REFUSED = "refused"

    /** The host's engine could not be made ready, or has no session for the caller. */
    const val NO_ENGINE = "no_engine"

    /** The reply could not be read. */
    const val UNREADABLE = "unreadable"

    /** A reply at another contract version. */
    const val VERSION = "version"

    /** The job failed, or its reply could not be decoded. */
    const val FAILED = "failed"

    /** A job's reply. */
    interface Response {
        val version: Int
        val error: String?
    }

    /** Decodes a reply, throwing [FAILED] if it cannot be decoded, [VERSION] if it is
     *  at another version, and the reply's own error if it carries one. */
    internal fun <R : Response> reply(data: ByteArray, serializer: KSerializer<R>): R {
        val response = try {
            wireJson.decodeFromString(serializer, data.decodeToString())
        } catch (t: Throwable) {
            throw ComputerError.Job(FAILED)
        }
        // Version is checked before error, so a reply at another version raises VERSION even when
        // it carries an error.
        if (response.version != 1) throw ComputerError.Job(VERSION)
        // The reply's error string is thrown as the code exactly as received.
        response.error?.let { throw ComputerError.Job(it) }
        return response
    }
}
