/*
 * Typed list of Boolean values whose getType label is the string "Boolean".
 */
package com.jalretia.lib;

public class ContainerListBoolean extends ContainerListImpl<Boolean> {
    public ContainerListBoolean(Iterable<Boolean> value) {
        super(value);
    }

    @Override
    public String getType() {
        return "Boolean";
    }
}
