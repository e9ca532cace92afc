package com.bradania.latex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Result of a compile request as reported by the engine. */
@Serializable
data class CompileResult(
    val status: Status,
    val errors: List<CompileIssue> = emptyList(),
    @SerialName("n_errors") val nErrors: Int = 0,
    @SerialName("n_warnings") val nWarnings: Int = 0,
    @SerialName("missing_chars") val missingChars: Int = 0,
    val outputs: CompileOutputs = CompileOutputs(),
    /** SHA-256 of the produced PDF. */
    @SerialName("pdf_sha256") val pdfSha256: String? = null,
    @SerialName("pdf_bytes") val pdfBytes: Long? = null,
    val pages: Int? = null,
    @SerialName("run_ms") val runMs: Long = 0,
    @SerialName("cpu_ms") val cpuMs: Long = 0,
    @SerialName("queue_ms") val queueMs: Long? = null,
    @SerialName("limit_s") val limitS: Int? = null,
    val plan: String? = null,
    val upgrade: String? = null,
    val main: String? = null,
    val quota: CompileQuota? = null,
) {
    /** Outcome of a compile run. */
    @Serializable
    enum class Status {
        /**
         * These lowercase strings are the wire values, so renaming a constant leaves the format
         * unchanged; status has no default, so any other string fails decoding of the whole
         * result.
         */
        @SerialName("success") SUCCESS,
        /**
         * Counts toward hasPdf just like SUCCESS.
         */
        @SerialName("partial") PARTIAL,
        @SerialName("failure") FAILURE,
        /**
         * Like FAILURE, excluded from hasPdf.
         */
        @SerialName("timeout") TIMEOUT,
    }

    /** Whether the engine produced a PDF, i.e. the run ended in success or partial success. */
    val hasPdf: Boolean get() = status == Status.SUCCESS || status == Status.PARTIAL
}
