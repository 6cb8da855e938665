/*
 * Builds the device key first, then either deletes the device or stores a new status for it
 * through ABQService. With an account parameter the key pairs the device id with that account's
 * id; without one the device id parameter is parsed as a full key string. The command defaults to
 * set and is matched ignoring case.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.services.ABQService;
import com.jalretia.modules.mobile.services.abq.ABQKey;

import java.util.Optional;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Sets the ABQ status of a device, for one account or for all: "allow" and "block" set Allowed
 * and Blocked, "set" the status given; "delete" removes the device.
 */
public class AbqSetDeviceStatus extends ZEPAPIHandler
{
  private final ABQService   mAbqService;
  private final Provisioning mProvisioning;

  @Inject
  public AbqSetDeviceStatus(ABQService abqService, Provisioning provisioning)
  {
    mAbqService = abqService;
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String deviceId = context.getParameter("deviceId");
    String command = context.getParameter("command", "set");
    ABQKey key;
    String accountName = context.getParameter("account", null);
    if (accountName != null)
    {
      Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountName);
      if (account == null)
      {
        // An unknown account is reported as an error response before any change is made.
        return encodeError(new UnableToFindAccountError(accountName));
      }
      key = new ABQKey(deviceId, Optional.of(account.getId()));
    }
    else
    {
      // Without an account, the deviceId parameter must already be in the key string form that
      // parseStringKey reads.
      key = ABQKey.parseStringKey(deviceId);
    }
    // Delete is checked before any status is read, so a delete request needs no status parameter.
    if ("delete".equalsIgnoreCase(command))
    {
      mAbqService.deleteDevice(key);
      return new ZEPAPIResponse().setOk().setMessage("Device " + deviceId + " deleted");
    }
    DeviceStatus status;
    if ("allow".equalsIgnoreCase(command))
    {
      status = DeviceStatus.Allowed;
    }
    else if ("block".equalsIgnoreCase(command))
    {
      status = DeviceStatus.Blocked;
    }
    else
    {
      // Any other command, including an unknown word such as "foo", is treated like set and reads
      // the status parameter.
      status = DeviceStatus.fromString(context.getParameter("status"));
    }
    mAbqService.setDeviceStatus(key, status);
    // The message echoes the deviceId parameter as given, not the parsed key.
    return new ZEPAPIResponse().setOk().setMessage("Device " + deviceId + " set to " + status.name());
  }
}
