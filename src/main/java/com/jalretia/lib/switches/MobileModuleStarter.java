/*
 * Guice-injected ModuleStarter for the mobile module switches; start() turns on that provider's
 * module switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.mobile.services.MobileModuleSwitches;

public class MobileModuleStarter extends ModuleStarter{

  @Inject
  public MobileModuleStarter(ZENotifier notifier, MobileModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }
}
