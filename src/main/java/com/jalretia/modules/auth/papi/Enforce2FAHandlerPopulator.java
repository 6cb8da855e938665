/*
 * Registers the three 2FA-enforcement handlers under their PAPI names when
 * AuthPapiHandlerPopulatorImpl runs it.
 */
package com.jalretia.modules.auth.papi;

import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.auth.handlers.policy.GetEnforce2FAHandler;
import com.jalretia.modules.auth.handlers.policy.SetEnforce2FAHandler;
import com.jalretia.modules.auth.handlers.policy.User2FAInfoHandler;

import javax.inject.Inject;

public class Enforce2FAHandlerPopulator implements AuthPapiHandlerPopulator
{
  /**
   * Public key under which the user 2FA info handler is registered. AuthPapiHandlerPopulatorImpl
   * registers the same handler type again under "get2FAInfo".
   */
  public  static final String USER_2FA_INFO = "user2FAInfo";
  private final SetEnforce2FAHandler setEnforce2FAHandler;
  private final GetEnforce2FAHandler getEnforce2FAHandler;
  private final User2FAInfoHandler user2FAInfoHandler;

  @Inject
  public Enforce2FAHandlerPopulator(
    SetEnforce2FAHandler setEnforce2FAHandler,
    GetEnforce2FAHandler getEnforce2FAHandler,
    User2FAInfoHandler enforcement2FAInfo
  )
  {
    this.setEnforce2FAHandler = setEnforce2FAHandler;
    this.getEnforce2FAHandler = getEnforce2FAHandler;
    this.user2FAInfoHandler = enforcement2FAInfo;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // Set and get share the Enforce2FA suffix. Renaming a key here changes the name under which
    // the handler is found in the map.
    papiHandlerProviderMap.put("setEnforce2FA", setEnforce2FAHandler);
    papiHandlerProviderMap.put("getEnforce2FA", getEnforce2FAHandler);
    papiHandlerProviderMap.put(USER_2FA_INFO, user2FAInfoHandler);
  }
}
