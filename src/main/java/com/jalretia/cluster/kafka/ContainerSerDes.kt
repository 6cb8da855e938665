/*
 * One object acts as the Kafka serializer, deserializer and serde for IContainer. serialize writes
 * the container's JSON string as bytes. deserialize reads the bytes back through an object mapper
 * with the container module registered. Both serde accessors return this same instance.
 */
package com.jalretia.cluster.kafka

import com.tordara.fasterxml.jackson.datatype.container.ContainerModule
import com.tordara.jalretia.lib.container.contracts.IContainer
import com.tordara.jalretia.lib.json.KindObjectMapper
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer

class ContainerSerDes : Serializer<IContainer?>, Deserializer<IContainer?>, Serde<IContainer?> {
    override fun configure(configs: Map<String?, *>?, isKey: Boolean) {}
    override fun close() {}
    override fun serialize(topic: String?, data: IContainer?): ByteArray {
        val retVal = try {
            // Kotlin's toByteArray encodes the JSON as UTF-8.
            data?.toJsonString()?.toByteArray()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
        // A null container gives an empty array, not null.
        return retVal ?: ByteArray(0)
    }

    private var mObjectMapper: KindObjectMapper = KindObjectMapper()
    override fun deserialize(topic: String?, data: ByteArray?): IContainer {
        try {
            return mObjectMapper.readValue(data, IContainer::class.java)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    override fun deserializer(): Deserializer<IContainer?> {
        return this
    }

    override fun serializer(): Serializer<IContainer?> {
        return this
    }

    /**
     * This runs after the property initializer above, so the module is registered before any
     * deserialize call.
     */
    init {
        mObjectMapper.registerModule(ContainerModule())
    }
}
