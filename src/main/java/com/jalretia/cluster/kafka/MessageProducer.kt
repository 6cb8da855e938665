/*
 * Sets up a producer of IContainer messages for the given brokers, handing its base class a
 * "MessageProducer-" prefixed id and ContainerSerDes.
 */
package com.jalretia.cluster.kafka

import com.jalretia.cluster.kafka.contracts.AbstractProducer
import com.jalretia.cluster.kafka.contracts.IBrokersProvider
import com.tordara.jalretia.lib.container.contracts.IContainer

/**
 * ContainerSerDes is also named here by a plain string, so renaming or moving that class means
 * updating this text too.
 */
class MessageProducer(brokersProvider: IBrokersProvider, clientId: String) : AbstractProducer<IContainer, ContainerSerDes>(
   brokersProvider, "MessageProducer-$clientId", "com.jalretia.cluster.kafka.ContainerSerDes"
)
