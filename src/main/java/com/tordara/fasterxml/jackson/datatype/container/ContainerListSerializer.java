/*
 * Writes an IContainerList as a JSON array with one entry per element. Nested lists recurse into
 * nested arrays, containers are handed to ContainerSerializer, and any other value is handed to
 * Jackson's provider.
 */
package com.tordara.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.io.IOException;

@SuppressWarnings("rawtypes")
public class ContainerListSerializer extends StdSerializer<IContainerList>
{
    public final static ContainerListSerializer instance = new ContainerListSerializer();

    public ContainerListSerializer()
    {
        super(IContainerList.class);
    }

    /**
     * Writes a JSON array; containers go through ContainerSerializer, other values through the
     * provider.
     */
    @Override
    public void serialize(IContainerList value, JsonGenerator jgen, SerializerProvider provider) throws IOException
    {
        jgen.writeStartArray();
        for (Object ob : value) {
            // IContainer is tested first, so an element that is both a container and a list is
            // written as a container.
            if (ob instanceof IContainer) {
                ContainerSerializer.instance.serialize((IContainer) ob, jgen, provider);
            } else if (ob instanceof IContainerList) {
                serialize((IContainerList) ob, jgen, provider);
            } else {
                // Strings, numbers, booleans and null go through the provider's serializer for
                // their runtime type.
                provider.defaultSerializeValue(ob, jgen);
            }
        }
        jgen.writeEndArray();
    }
}
