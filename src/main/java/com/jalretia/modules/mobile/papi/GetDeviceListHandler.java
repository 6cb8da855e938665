/*
 * Public API handler that returns the device IDs of one account. It resolves the account from the
 * accountName parameter and walks every device the DeviceTracker knows about. It keeps the IDs
 * whose owning account ID matches and that contain no underscore, and returns them under
 * response.deviceIdList. An unknown name returns an UnableToFindAccountError, and a
 * ZimbraException is encoded as the error response.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.modules.mobile.v2.engine.devices.FullDeviceInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetDeviceListHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private DeviceTracker mDeviceTracker;

  @Inject
  public GetDeviceListHandler(
      Provisioning provisioning,
      DeviceTracker deviceTracker
  ){
    mProvisioning = provisioning;
    mDeviceTracker = deviceTracker;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try{

      final String accountName = context.getParameter( "accountName" );

      final Account account = mProvisioning.getAccountByName( accountName );
      if( account == null )
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }

      // FilterPassAll yields an iterator over all tracked devices, so the per-account selection
      // happens in the loop below, and its cost grows with the total device count rather than this
      // account's.
      final Iterator<FullDeviceInfo> listInfo =
          mDeviceTracker.getAllDevices( new FilterPassAll() );

      List<String> deviceIds = new LinkedList<String>();
      while (listInfo.hasNext())
      {
        DbDeviceInfo device = listInfo.next();
        // Both conditions must hold: a device with ID "abc_1" owned by the account is skipped,
        // while "abc1" is listed. If nothing matches, an empty list is still returned with an ok
        // status.
        if (device.getAccountId().equals(account.getId()) &&
          !device.getDeviceId().contains("_"))
        {
          deviceIds.add(device.getDeviceId());
        }
      }

      resp.json().put("response", new JSONObject().put("deviceIdList", deviceIds));
      return resp.setOk();

    }catch (ZimbraException ex){
      return encodeException( ex );
    }
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

}
