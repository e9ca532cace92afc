package com.bradania.latex.core

import kotlinx.serialization.Serializable

/**
 * A phone's record of one paired computer.
 *
 * @param serviceName the service name that identifies the host.
 * @param computerName the host's name.
 * @param deviceId this device's id at the host.
 * @param lastKnownBase the last known base URL, if any.
 * @param services advertised service keys, as built by [ComputerProtocol.serviceKey].
 */
@Serializable
data class ComputerPairing(
    val serviceName: String,
    val computerName: String,
    val deviceId: String,
    val lastKnownBase: String? = null,
    val services: List<String> = emptyList(),
) {
    /** True when this computer advertises [service] at exactly [version]. */
    fun offers(service: String, version: Int = 1): Boolean =
        services.contains(ComputerProtocol.serviceKey(service, version))
}
