/*
 * Declares one no-argument method that supplies a ServerConfig.
 */
package com.jalretia.lib.provisioning;

public interface ServerConfigFactory
{
  ServerConfig create();
}
