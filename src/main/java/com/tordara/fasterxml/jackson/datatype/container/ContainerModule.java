/*
 * Bundles the container serializers and deserializers into one Jackson module. Registering it on a
 * mapper lets IContainer and IContainerList values be written and read, and lets the core
 * library's Container be read.
 */
package com.tordara.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.jalretia.lib.Container;
import com.jalretia.lib.JsonDeserializer;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.io.IOException;

public class ContainerModule extends SimpleModule
{
    private final static String NAME = "ContainerModule";

    public ContainerModule() {
        // The module version is taken from the shared ModuleVersion instance.
        super(NAME, ModuleVersion.instance.version());
        addDeserializer(IContainerList.class, ContainerListDeserializer.instance);
        addDeserializer(IContainer.class, ContainerDeserializer.instance);
        addSerializer(ContainerListSerializer.instance);
        addSerializer(ContainerSerializer.instance);
        // the core library's Container is read as its own JSON text
        addDeserializer(Container.class, new StdDeserializer<Container>(Container.class) {
            @Override
            public Container deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
                try {
                    // The current value is read as a whole tree and rendered back to JSON text for
                    // the library's own parser. Its JSONException is wrapped in an IOException,
                    // which fits Jackson's declared failure type.
                    return new JsonDeserializer().deserialize(jp.readValueAsTree().toString());
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }
}
