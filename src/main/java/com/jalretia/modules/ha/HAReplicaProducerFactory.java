/*
 * Creates an HAReplicaProducer bound to the given cluster accessor.
 */
package com.jalretia.modules.ha;

import com.jalretia.cluster.contracts.IClusterAccessor;

public interface HAReplicaProducerFactory {

  HAReplicaProducer create(IClusterAccessor clusterAccessor);
}
