/*
 * Assisted-injection factory that builds a ZELinkServer from a port and an SSL flag.
 */
package com.jalretia.lib;

public interface ZELinkServerFactory
{
  public ZELinkServer create(int port, boolean ssl);
}
