/*
 * Specializes AbstractProducer for IContainer.Value with ValueSerDes, passing a client id prefixed
 * with "StoreProducer-" and ValueSerDes's canonical class name.
 */
package com.jalretia.cluster.kafka

import com.jalretia.cluster.kafka.contracts.AbstractProducer
import com.jalretia.cluster.kafka.contracts.IBrokersProvider
import com.tordara.jalretia.lib.container.contracts.IContainer

class StoreProducer(
    brokersProvider: IBrokersProvider,
    clientId: String
) : AbstractProducer<IContainer.Value, ValueSerDes>(
    brokersProvider,
    "StoreProducer-$clientId",
    ValueSerDes::class.java.canonicalName
)
