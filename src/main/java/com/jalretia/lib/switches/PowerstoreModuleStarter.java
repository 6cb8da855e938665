/*
 * Guice-singleton ModuleStarter for the powerstore module switches; start() turns on that
 * provider's module switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.powerstore.services.PowerstoreModuleSwitches;

@Singleton
public class PowerstoreModuleStarter extends ModuleStarter{

  @Inject
  public PowerstoreModuleStarter(ZENotifier notifier,
                                 PowerstoreModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }
}
