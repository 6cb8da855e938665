/*
 * Lets a module supply its name, its handler providers and its service switch provider.
 */
package com.jalretia.lib.papi;

import com.jalretia.lib.switches.ServiceSwitchProvider;

import javax.annotation.Nonnull;

public interface ZEPublicAPI
{
  @Nonnull
  String getModuleName();

  PapiHandlerProvider getHandlerProvider();
  @Nonnull PapiHandlerProvider getHandlerFactory();

  ServiceSwitchProvider getSwitchProvider();

}
