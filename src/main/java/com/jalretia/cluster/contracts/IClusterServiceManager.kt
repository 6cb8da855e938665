/*
 * Service interface for registering, unregistering and discovering cluster services by name. Each
 * call can throw InterruptedException.
 */
package com.jalretia.cluster.contracts

import com.jalretia.cluster.utils.ClusterService
import com.jalretia.lib.switches.Service

interface IClusterServiceManager : Service {
    @Throws(InterruptedException::class)
    fun registerService(service: ClusterService)
    @Throws(InterruptedException::class)
    fun unregisterService(service: ClusterService)
    @Throws(InterruptedException::class)
    fun discoverServices(serviceName: String): Collection<ClusterService>
}
