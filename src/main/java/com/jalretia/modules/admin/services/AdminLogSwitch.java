/*
 * Wraps the admin logging service in a SimpleServiceSwitch named "logging", with one instance per
 * injector.
 */
package com.jalretia.modules.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.SimpleServiceSwitch;

@Singleton
public class AdminLogSwitch extends SimpleServiceSwitch
{
  @Inject
  public AdminLogSwitch(AdminLogService service)
  {
    super("logging",service);
  }
}
