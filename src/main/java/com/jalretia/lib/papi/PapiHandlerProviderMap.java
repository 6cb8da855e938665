/*
 * Holds handlers by action in a concurrent map, filled by direct put calls or by a populator given
 * this map, and read by getHandler.
 */
package com.jalretia.lib.papi;

import com.jalretia.lib.Error.UnableToFindHandlerError;
import com.jalretia.lib.Error.ZxError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handlers by action name. A later put for the same action replaces the earlier handler.
 */
public class PapiHandlerProviderMap implements PapiHandlerProvider
{
  private final Map<String, ZEPAPIHandler> mHandlers = new ConcurrentHashMap<>();

  public void put(String action, ZEPAPIHandler handler)
  {
    mHandlers.put(action, handler);
  }

  public void populate(PapiHandlerPopulator populator)
  {
    populator.populate(this);
  }

  @Override
  public ZEPAPIHandler getHandler(String action) throws ZxError
  {
    ZEPAPIHandler handler = mHandlers.get(action);
    // A missing action becomes UnableToFindHandlerError instead of a null return; a null action
    // makes ConcurrentHashMap.get throw NullPointerException first.
    if (handler == null)
    {
      throw new UnableToFindHandlerError(action);
    }
    return handler;
  }
}
