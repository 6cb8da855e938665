/*
 * Declares one no-argument method that supplies a SystemConfig.
 */
package com.jalretia.lib.provisioning;

public interface SystemConfigFactory
{
  SystemConfig create();
}
