/*
 * Guice-injected ModuleStarter for the config module switches; start() turns on that provider's
 * module switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.config.services.ConfigModuleSwitches;

public class ConfigModuleStarter extends ModuleStarter {

  @Inject
  public ConfigModuleStarter(ZENotifier notifier, ConfigModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }
}
