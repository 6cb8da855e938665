/*
 * Guice-injected ModuleStarter for the drive module switches; start() turns on that provider's
 * module switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.drive.services.DriveModuleSwitches;

public class DriveModuleStarter extends ModuleStarter{

  @Inject
  public DriveModuleStarter(ZENotifier notifier,
                            DriveModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }
}
