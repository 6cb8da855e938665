/*
 * Factory interface whose create method yields an AccountConfig.
 */
package com.jalretia.lib.provisioning;

public interface AccountConfigFactory
{
  AccountConfig create();
}
