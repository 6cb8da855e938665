/*
 * Binds the docs module's service switches to the shared module starter, passing the notifier and
 * the switch provider to the superclass unchanged.
 */
package com.jalretia.modules.docs.services;

import com.google.inject.Inject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.switches.ModuleStarter;

public class DocsModuleStarter extends ModuleStarter
{
  @Inject
  public DocsModuleStarter(ZENotifier notifier, DocsServiceSwitches serviceSwitchProvider)
  {
    super(notifier, serviceSwitchProvider);
  }
}
