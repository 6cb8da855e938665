package com.jalretia.cluster

import com.jalretia.cluster.utils.ClusterService
import org.apache.curator.x.discovery.ServiceInstance
import org.apache.curator.x.discovery.ServiceType
import org.apache.curator.x.discovery.UriSpec

/**
 * Builds a ClusterService starting from a ServiceInstance object.
 *
 * @return A new ClusterService, starting from initial data.
 */
fun <T> ServiceInstance<T>.toClusterService(): ClusterService {
    val name = this.name
    val address = this.address
    val port = this.port
    val id = this.id
    // The URI spec is kept as its built text, and toServiceInstance wraps that text back into a
    // UriSpec.
    val uriSpec = this.uriSpec.build()
    
    return ClusterService(name, address, port, id, uriSpec)
}

/**
 * Builds a ServiceInstance starting from a ClusterService object.
 *
 * @return A new ServiceInstance, starting from initial data.
 */
fun <T> ClusterService.toServiceInstance(): ServiceInstance<T> {
    // The service type is always DYNAMIC whatever the source was, and no payload is set, so T is
    // not filled from the ClusterService.
    val serviceInstance = ServiceInstance.builder<T>()
            .uriSpec(UriSpec(mUriSpec))
            .address( mHostname )
            .port( mPort )
            .name( mServiceName )
            .serviceType( ServiceType.DYNAMIC )
            .id(mServiceId).build()
    
    return serviceInstance
}
