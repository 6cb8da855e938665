package com.jalretia.lib.papi;

import com.jalretia.lib.Error.ZxError;

/**
 * Finds the handler of a module's action.
 */
public interface PapiHandlerProvider
{
  /**
   * Throws UnableToFindHandlerError for an action with no handler.
   */
  ZEPAPIHandler getHandler(String action) throws ZxError;
}
