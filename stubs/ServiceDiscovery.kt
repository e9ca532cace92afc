// Stands for the network's service discovery (Robolectric's NsdManager finds nothing): NsdManager reports the services
// that the stand-ins announce in -Dstubs.nsd=TYPE;NAME;ADDRESS;PORT (several joined by ','), and resolves them.
package stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class ShadowServiceDiscovery : ShadowNsdManager() {
    private val main = Handler(Looper.getMainLooper())

    /** The announced services of [type]. */
    private fun announced(type: String): List<NsdServiceInfo> =
        System.getProperty("stubs.nsd").orEmpty().split(',').filter { it.isNotBlank() }.map { it.split(';') }
            .filter { it[0].trim('.') == type.trim('.') }
            .map { (type, name, address, port) ->
                NsdServiceInfo().apply {
                    serviceType = type
                    serviceName = name
                    host = InetAddress.getByName(address)
                    this.port = port.toInt()
                }
            }

    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(serviceType, protocolType, listener)
        val found = announced(serviceType)
        main.post { found.forEach(listener::onServiceFound) }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val found = announced(serviceInfo.serviceType).firstOrNull { it.serviceName == serviceInfo.serviceName }
        main.post {
            if (found != null) listener.onServiceResolved(found)
            else listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
        }
    }
}
