/*
 * Guice-injected ModuleStarter for the core module switches; start() turns on that provider's
 * module switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.core.services.CoreModuleSwitches;

public class CoreModuleStarter extends ModuleStarter {

  @Inject
  public CoreModuleStarter(ZENotifier notifier, CoreModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }
}
