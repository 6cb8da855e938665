/*
 * Guice-injected ModuleStarter for the backup module switches; start() turns on that provider's
 * module switch and reports any failure.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.backup.services.BackupModuleSwitches;

public class BackupModuleStarter extends ModuleStarter{

  @Inject
  public BackupModuleStarter(ZENotifier notifier, BackupModuleSwitches serviceSwitchProvider) {
    super(notifier, serviceSwitchProvider);
  }
}
