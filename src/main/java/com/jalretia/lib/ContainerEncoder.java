/*
 * The reverse direction: a Containerable that builds its own Container.
 */
package com.jalretia.lib;

public interface ContainerEncoder extends Containerable
{
  Container encode();
}
