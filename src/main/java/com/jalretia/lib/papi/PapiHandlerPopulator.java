package com.jalretia.lib.papi;

/**
 * Registers a set of handlers, each under its action name.
 */
public interface PapiHandlerPopulator
{
  void populate(PapiHandlerProviderMap papiHandlerProviderMap);
}
