package com.jalretia.cluster.kafka.contracts

import java.util.Properties

/**
 * Where the Kafka brokers are ("host:port,host:port") and how a client authenticates to them.
 */
interface IBrokersProvider {
    val brokers: String

    /**
     * Adds the authentication settings to the given client properties and returns them.
     */
    fun configureAuthentication(properties: Properties): Properties
}
