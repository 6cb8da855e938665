/*
 * Public API handler that lists every device stored for one account, with identity, OS and timing
 * details. It resolves the account by name and lets the call through if the caller is that account
 * or passes canModifyAccountStatus on it. For an account on another server, the request is proxied
 * to the account's mail host through PublicAPIManager. Otherwise it reads the device records of
 * the account's mailbox from DeviceDbManager and returns them under response.devices. A
 * ZimbraException is encoded as the error response, while a failed permission check is thrown as
 * PermissionDenied.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetUserDeviceInfoHandler extends ZEPAPIHandler
{
  private final ConfigAccessor mConfigAccessor;
  private final MailboxManager mMailboxManager;
  private final DeviceDbManager mDeviceDbManager;
  private final PublicAPIManager mPublicAPIManager;
  private final ACLAccessManager mAclAccessManager;
  private final Provisioning mProvisioning;


  @Inject
  public GetUserDeviceInfoHandler(
      ConfigAccessor configAccessor,
      Provisioning provisioning,
      MailboxManager mailboxManager,
      DeviceDbManager deviceDbManager,
      PublicAPIManager publicAPIManager,
      ACLAccessManager aclAccessManager
  )
  {
    mProvisioning = provisioning;
    mConfigAccessor = configAccessor;
    mMailboxManager = mailboxManager;
    mDeviceDbManager = deviceDbManager;
    mPublicAPIManager = publicAPIManager;
    mAclAccessManager = aclAccessManager;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {

      final String accountName = context.getParameter( "accountName" );


      final Account account = mProvisioning.getAccountByName( accountName );
      if( account == null )
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }

      // Users may always read their own devices. Reading another account's devices needs the ACL
      // right.
      if (
          !context.getAuthAccount().equals(account) &&
          !mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), account)
          )
      {
        throw new PermissionDenied();
      }

      // redirect to the right server and return
      if( !mProvisioning.onLocalServer( account ) )
      {
        // The remote server's JSON becomes the whole response and is marked ok here, so no device
        // data is read on this server.
        JSONObject result = mPublicAPIManager.proxyRequest(context, account.getMailHost());
        resp.set( result );
        return resp.setOk();
      }

      Mailbox mbox = mMailboxManager.getMailboxByAccount( account );
      JSONArray jSessions = new JSONArray();

      // readDevicesInfo works on the local mailbox, which is why the locality check has to come
      // first. An account with no devices yields an empty array.
      for( DbDeviceInfo device : mDeviceDbManager.readDevicesInfo( mbox ) )
      {
        JSONObject jDevice = new JSONObject();

        // Both timestamps are converted to epoch milliseconds with ZEUtils.toEpochMillis.
        final long lastSeen = ZEUtils.toEpochMillis( device.getLastSeen() );

        jDevice.put( "accountName", account.getCn() );
        jDevice.put( "accountEmail", account.getName() );
        jDevice.put( "deviceId", device.getDeviceId() );
        jDevice.put( "deviceType", device.getDeviceType() );
        jDevice.put( "userAgent", device.getUserAgent() );
        jDevice.put( "firstSeen", ZEUtils.toEpochMillis( device.getFirstSeen() ) );
        jDevice.put( "lastSeen", lastSeen );
        // The fields from here to phoneNumber call toString() on each getter's result, so each
        // must be non-null or the call ends in a NullPointerException.
        jDevice.put( "protocolVersion", device.getEasVersion().toString() );
        jDevice.put( "model", device.getModel().toString() );
        jDevice.put( "imei", device.getImei().toString() );
        jDevice.put( "friendlyName", device.getFriendlyName().toString() );
        jDevice.put( "os", device.getOs().toString() );
        jDevice.put( "osLanguage", device.getOsLanguage().toString() );
        jDevice.put( "phoneNumber", device.getPhoneNumber().toString() );
        // This reports the account's mail host, which has already passed the onLocalServer check
        // above.
        jDevice.put( "server", account.getMailHost() );
        jDevice.put( "status", device.getStatus() );
        jSessions.put( jDevice );
      }

      resp.json().put( "response", new JSONObject().put("devices", jSessions) );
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

  /**
   * Returning true opens this handler to delegated admins. The self-or-ACL check in handle still
   * limits which accounts they can read.
   */
  @Override
  public boolean allowDelegatedAdmin( ZEPAPIContext context )
  {
    return true;
  }

}
