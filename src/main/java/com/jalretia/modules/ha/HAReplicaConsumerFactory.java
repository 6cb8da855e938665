/*
 * Creates an HAReplicaConsumer for a given cluster accessor, which fills its @Assisted constructor
 * argument while the other arguments come from injection.
 */
package com.jalretia.modules.ha;

import com.jalretia.cluster.contracts.IClusterAccessor;

public interface HAReplicaConsumerFactory {

  HAReplicaConsumer create(IClusterAccessor clusterAccessor);

}
