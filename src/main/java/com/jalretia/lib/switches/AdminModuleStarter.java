/*
 * Guice-injected ModuleStarter for the admin module switches; start() turns on that provider's
 * module switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.admin.services.AdminModuleSwitches;

public class AdminModuleStarter extends ModuleStarter{

  @Inject
  public AdminModuleStarter(ZENotifier notifier, AdminModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }
}
