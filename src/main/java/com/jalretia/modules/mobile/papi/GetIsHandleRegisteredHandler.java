/*
 * Public API handler that reports whether the mobile module's ActiveSync switch is on, under
 * response.isRegistered. Any exception raised while reading the switch or building the JSON is
 * encoded as an error response rather than thrown.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.services.MobileModuleSwitches;

public class GetIsHandleRegisteredHandler extends ZEPAPIHandler
{
  private MobileModuleSwitches mMobileModuleSwitches;

  @Inject
  public GetIsHandleRegisteredHandler(
      MobileModuleSwitches mobileModuleSwitches
  )
  {
    mMobileModuleSwitches = mobileModuleSwitches;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      JSONObject response = new JSONObject();
      // The reported registration state is just the ActiveSync switch's isOn value. No other
      // registration record is consulted.
      boolean isHandlerRegistered = mMobileModuleSwitches.getActiveSyncSwitch().isOn();

      response.put("isRegistered", isHandlerRegistered);

      resp.json().put("response", response);

      return resp.setOk();
    }catch (Exception ex){
      return encodeException( ex );
    }
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

}
