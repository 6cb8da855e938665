package com.tordara.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

public class ContainerModule extends SimpleModule
{
    private final static String NAME = "ContainerModule";

    /**
     * Registers both directions for containers and container lists.
     */
    public ContainerModule() {
        super(NAME, ModuleVersion.instance.version());
        addDeserializer(IContainerList.class, ContainerListDeserializer.instance);
        addDeserializer(IContainer.class, ContainerDeserializer.instance);
        addSerializer(ContainerListSerializer.instance);
        addSerializer(ContainerSerializer.instance);
    }
}
