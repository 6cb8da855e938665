/*
 * Converts an IContainer.Value to and from JSON bytes by wrapping it in a container under the
 * "containerValue" key. One instance serves as Serializer, Deserializer and Serde, returning
 * itself from serializer() and deserializer(), while configure and close do nothing. Deserializing
 * reads a container with the mapper and then unwraps the key by its runtime type.
 */
package com.jalretia.cluster.kafka

import com.fasterxml.jackson.core.type.TypeReference
import com.tordara.fasterxml.jackson.datatype.container.ContainerModule
import com.tordara.jalretia.lib.container.Container
import com.tordara.jalretia.lib.container.contracts.IContainer
import com.tordara.jalretia.lib.container.contracts.IContainerList
import com.tordara.jalretia.lib.json.KindObjectMapper
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer

class ValueSerDes : Serializer<IContainer.Value>, Deserializer<IContainer.Value>, Serde<IContainer.Value> {

  private val mObjectMapper = KindObjectMapper()

  init {
    // ContainerModule is registered once per instance, before any deserialize call uses the
    // mapper.
    this.mObjectMapper.registerModule(ContainerModule())
  }

  override fun configure(configs: Map<String, *>?, isKey: Boolean) {}

  override fun close() {}

  override fun serialize(topic: String?, data: IContainer.Value?): ByteArray {
    return try {
      val container = Container()
      // A null value yields a container without the key, which deserialize turns back into null.
      if (data != null) {
        container.put("containerValue", data)
      }
      container.toJsonString().toByteArray()
    } catch (e: Exception) {
      throw RuntimeException(e)
    }
  }

  override fun deserialize(topic: String?, data: ByteArray?): IContainer.Value? {
    val container: IContainer?
    try {
      container = this.mObjectMapper.readValue(
          data,
          object : TypeReference<IContainer?>() {}
      )
    } catch (e: Exception) {
      throw RuntimeException(e)
    }
    if (container != null && container.has("containerValue")) {
      // Only String, list, Long, Boolean, nested container and Float payloads map back; any other
      // type, such as Integer or Double, throws IllegalArgumentException naming its class.
      val value: IContainer.Value = when (val test = container.get<Any>("containerValue")) {
        is String -> IContainer.Value.from(test)
        is IContainerList<*> -> IContainer.Value.from(test)
        is Long -> IContainer.Value.from(test)
        is Boolean -> IContainer.Value.from(test)
        is IContainer -> IContainer.Value.from(test)
        is Float -> IContainer.Value.from(test)
        else -> throw IllegalArgumentException(test.javaClass.canonicalName)
      }
      return value
    }
    return null
  }

  override fun deserializer(): Deserializer<IContainer.Value> {
    return this
  }

  override fun serializer(): Serializer<IContainer.Value> {
    return this
  }
}
