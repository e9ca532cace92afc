/*
 * Finds computers on the local network through NsdManager DNS-SD browsing and turns a discovered
 * service name into a base URL. browse starts discovery with one listener that keeps a sorted set
 * of service names and hands onChange a fresh copy after every real addition or removal. The
 * returned AutoCloseable stops that discovery. resolve is a separate one-shot lookup that suspends
 * until the resolve callback fires and gives up with null after 4 seconds.
 */
package com.bradania.latex.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.ui.ComputerFinder
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/// Android Network Service Discovery (`NsdManager`) implementation of the
/// shared [ComputerFinder] seam: browses the `_bradania-latex._tcp` service
/// type. The `NsdManager` callbacks arrive on whichever thread Android
/// picks, so the found set is synchronized.
class NsdComputerFinder(context: Context) : ComputerFinder {
    private val nsd = context.applicationContext
        .getSystemService(Context.NSD_SERVICE) as NsdManager

    override fun browse(onChange: (List<String>) -> Unit): AutoCloseable {
        // A sorted set keeps onChange lists alphabetical, and a repeated found event for a known
        // name adds nothing, so it triggers no callback.
        val found = sortedSetOf<String>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                synchronized(found) {
                    // onChange runs while the lock is held, so a slow callback delays other found
                    // and lost events.
                    if (found.add(info.serviceName)) onChange(found.toList())
                }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                synchronized(found) {
                    if (found.remove(info.serviceName)) onChange(found.toList())
                }
            }
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, code: Int) {}
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
        }
        // If discoverServices throws, started is false and closing the handle does nothing.
        val started = runCatching {
            nsd.discoverServices(ComputerProtocol.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        }.isSuccess
        return AutoCloseable {
            if (started) runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    @Suppress("DEPRECATION")
    override suspend fun resolve(serviceName: String): String? =
            withTimeoutOrNull(4000) {
                suspendCancellableCoroutine { cont ->
                    val info = NsdServiceInfo().apply {
                        this.serviceName = serviceName
                        serviceType = ComputerProtocol.SERVICE_TYPE
                    }
                    val started = runCatching {
                        nsd.resolveService(info, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(bad: NsdServiceInfo, code: Int) {
                                // The isActive check lets only the first outcome resume, so a
                                // callback that arrives after the timeout is ignored.
                                if (cont.isActive) cont.resume(null)
                            }
                            override fun onServiceResolved(resolved: NsdServiceInfo) {
                                // A missing host address yields a null URL rather than an error.
                                val host = resolved.host?.hostAddress
                                val url =
                                    host?.let { ComputerProtocol.baseUrl(it, resolved.port) }
                                if (cont.isActive) cont.resume(url)
                            }
                        })
                    }
                    // A resolveService call that throws resumes with null at once instead of
                    // waiting out the 4-second timeout.
                    if (started.isFailure && cont.isActive) cont.resume(null)
                }
            }
}
