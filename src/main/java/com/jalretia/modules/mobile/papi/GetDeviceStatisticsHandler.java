/*
 * Public API handler that returns the statistics of one device of one account as a flat JSON
 * object. It checks the request in a fixed order: the account must exist, the caller must pass
 * canModifyAccountStatus on it, and the account must be on this server. Only after these checks is
 * the tracker queried, using a DeviceId built from the deviceId parameter. A missing account and a
 * remote account come back as encoded errors, while a failed permission check is thrown as
 * PermissionDenied.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AccountOnAnotherServerError;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceStatistics;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.NoSuchAccountException;

public class GetDeviceStatisticsHandler extends ZEPAPIHandler {

  private final Provisioning  mProvisioning;
  private final DeviceTracker mDeviceTracker;
  private final ACLAccessManager mAclAccessManager;

  @Inject
  public GetDeviceStatisticsHandler(
    Provisioning provisioning,
    DeviceTracker deviceTracker,
    ACLAccessManager aclAccessManager
  ) {
    this.mProvisioning = provisioning;
    this.mDeviceTracker = deviceTracker;
    mAclAccessManager = aclAccessManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse response = new ZEPAPIResponse();

    final String accountName = context.getParameter("accountName");
    Account account;
    // A NoSuchAccountException from the lookup and a null result both end as an encoded
    // NoSuchAccountException, so callers see one error shape for an unknown name.
    try {
      account = mProvisioning.getAccountByName(accountName);
    } catch (NoSuchAccountException e) {
      return encodeException(e);
    }
    if (account == null)
    {
      return encodeException( new NoSuchAccountException( accountName ) );
    }
    // The permission check runs before the locality check, so a caller without rights gets
    // PermissionDenied even for an account hosted elsewhere.
    if(!mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), account))
    {
      throw new PermissionDenied();
    }
    // Remote accounts are not proxied here. The reply is an AccountOnAnotherServerError carrying
    // the account's mail host, so the caller has to query that server.
    if(!mProvisioning.onLocalServer(account))
    {
      return encodeException( new AccountOnAnotherServerError( account.getMailHost() ) );
    }

    DeviceId deviceId = new DeviceId(context.getParameter("deviceId"));

    DeviceStatistics deviceStatistics = mDeviceTracker.getDeviceStatistics(
        account,
        deviceId
    );

    JSONObject jDevice = new JSONObject();
    jDevice.put("accountName", account.getCn());
    jDevice.put("accountEmail", account.getName());
    // Both firstSeen and lastSeen are converted with ZEUtils.toEpochMillis, so they are sent as
    // epoch milliseconds.
    jDevice.put("lastSeen", ZEUtils.toEpochMillis( deviceStatistics.getLastSeen() ));
    jDevice.put("accountServer", account.getAttr( ProvisioningImp.A_zimbraMailHost) );
    jDevice.put("deviceId", deviceStatistics.getDeviceId());
    jDevice.put("deviceType", deviceStatistics.getDeviceType());
    jDevice.put("userAgent", deviceStatistics.getUserAgent());
    jDevice.put("firstSeen",  ZEUtils.toEpochMillis(deviceStatistics.getFirstSeen()));
    // The string fields from here to phoneNumber call toString() on each getter's result, so each
    // of those values has to be non-null or the call ends in a NullPointerException.
    jDevice.put("protocolVersion",  deviceStatistics.getEasVersion().toString());
    jDevice.put("model",  deviceStatistics.getModel().toString());
    jDevice.put("imei",  deviceStatistics.getImei().toString());
    jDevice.put("friendlyName",  deviceStatistics.getFriendlyName().toString());
    jDevice.put("os",  deviceStatistics.getOs().toString());
    jDevice.put("osLanguage",  deviceStatistics.getOsLanguage().toString());
    jDevice.put("phoneNumber",  deviceStatistics.getPhoneNumber().toString());
    jDevice.put("status",  deviceStatistics.getStatus());
    jDevice.put("hasMobilePassword", deviceStatistics.hasMobilePassword());
    jDevice.put("isOnline", deviceStatistics.isOnline());
    jDevice.put("numBadItems", deviceStatistics.getNumBadItems());
    jDevice.put("numEmails", deviceStatistics.getNumEmails());
    jDevice.put("numEvents", deviceStatistics.getNumEvents());
    jDevice.put("numContacts", deviceStatistics.getNumContacts());
    jDevice.put("numTasks", deviceStatistics.getNumTasks());
    jDevice.put("numRemoteFolders", deviceStatistics.getNumRemoteFolders());
    jDevice.put("lastPingTimeout", deviceStatistics.getLastPingTimeout());

    // setOk is applied first and setResponse then attaches jDevice as the payload of the success
    // reply.
    response.
      setOk().
      setResponse(jDevice);

    return response;
  }

  /**
   * Returning true opens this handler to delegated admins. Which accounts they can reach is still
   * limited by the canModifyAccountStatus check in handle.
   */
  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    return true;
  }
}
