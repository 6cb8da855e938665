/*
 * Injected ModuleStarter for the HA module switches; start() turns on that provider's module
 * switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.ha.HAModuleSwitches;

import javax.inject.Inject;

public class HAModuleStarter extends ModuleStarter{

  @Inject
  public HAModuleStarter(ZENotifier notifier,
                                  HAModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }

}
