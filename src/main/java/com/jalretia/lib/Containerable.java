package com.jalretia.lib;

/*
 *  Marker interface for types that can be converted to and from a Container.
 */
public interface Containerable
{
}
