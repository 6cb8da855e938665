/*
 * Handles a request that resets sync state for one device of an account and drops the account's
 * cached authentication. When no device id is given, the id defaults to "all". The caller must be
 * the account itself or have status-modify rights on it, and delegated admins are refused. SQL and
 * provisioning failures are logged at debug and returned as an "error" object inside "response".
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import java.sql.SQLException;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoResetDeviceHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;
  private final SyncStateStoreWriter mWriter;
  private final CacheAuthenticationMechanismFactory mCacheFactory;
  private final ACLAccessManager mAclAccessManager;

  @Inject
  public DoResetDeviceHandler(Provisioning provisioning, MailboxManager mailboxManager,
                              SyncStateStoreWriter writer,
                              CacheAuthenticationMechanismFactory cacheFactory,
                              ACLAccessManager aclAccessManager)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mWriter = writer;
    mCacheFactory = cacheFactory;
    mAclAccessManager = aclAccessManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String accountName = context.getParameter("accountName");
      // With no deviceId, the literal "all" is wrapped as a DeviceId and passed on like any other
      // value.
      String deviceId = context.getParameter("deviceId", "all");

      Account account = mProvisioning.getAccountByName(accountName);
      if ( account == null)
      {
        // An unknown account yields UnableToFindAccountError before any permission check or state
        // change.
        return encodeError(new UnableToFindAccountError(accountName));
      }

      // Callers acting on their own account pass directly; otherwise canModifyAccountStatus must
      // allow it, or PermissionDenied is thrown rather than written into resp.
      if(!context.getAuthAccount().equals(account) &&
        !mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), account)) {
        throw new PermissionDenied();
      }

      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);

      // reset all device states.
      mWriter.resetDeviceState(mbox, new DeviceId(deviceId));

      // remove authentication cache, so that the user will require the auth again @next SYNC
      mCacheFactory.removeCachedAuthentication(account);

      // Reached only after both the state reset and the cache removal, so this message means both
      // steps ran.
      resp.json().put("response", new JSONObject().put("message","States resetted."));
      resp.setOk();
    }
    catch(SQLException ex)
    {
      // The full exception text goes both to the debug log and into the response; this path does
      // not call setOk.
      ZELog.mobile.debug(ZEUtils.exceptionToString(ex));
      resp.json().put("response",
        new JSONObject().put("error", "Database error: \n" + ZEUtils.exceptionToString(ex)));
    }
    catch(ZimbraException ex)
    {
      ZELog.mobile.debug(ZEUtils.exceptionToString(ex));
      resp.json().put("response",
        new JSONObject().put("error", "Internal server error: \n" + ZEUtils.exceptionToString(ex)));
    }
    return resp;
  }

  /**
   * Returns false, so delegated admins cannot call this handler, unlike DoRemoveDeviceHandler,
   * which returns true.
   */
  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context) {
    return false;
  }
}
