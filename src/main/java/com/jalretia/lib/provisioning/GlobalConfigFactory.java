/*
 * Factory contract whose create() returns a GlobalConfig instance for callers.
 */
package com.jalretia.lib.provisioning;

public interface GlobalConfigFactory {

  GlobalConfig create();
}
