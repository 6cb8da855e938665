/*
 * Guice-injected ModuleStarter for the auth module switches; start() turns on that provider's
 * module switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.auth.services.contracts.IAuthModuleSwitches;

public class AuthModuleStarter extends ModuleStarter{

  @Inject
  public AuthModuleStarter(ZENotifier notifier, IAuthModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }
}
