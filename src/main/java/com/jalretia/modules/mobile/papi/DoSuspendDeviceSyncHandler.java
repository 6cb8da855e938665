/*
 * Handles a request that marks one mobile device of an account as suspended. After resolving the
 * account by name, the caller must hold the ACL right to modify that account's status; if not,
 * PermissionDenied is thrown. Unlike a plain identity match, being the account itself does not
 * pass this check. The device status is written in the account's mailbox, then the account's
 * cached authentication is removed and the action is logged. A missing account yields an encoded
 * UnableToFindAccountError, and a ZimbraException yields an encoded exception instead of ok.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoSuspendDeviceSyncHandler extends ZEPAPIHandler {

  private final Provisioning         mProvisioning;
  private       MailboxManager       mMailboxManager;
  private final DeviceDbManager      mDeviceDbManager;

  private       CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  private final ACLAccessManager                    mAclAccessManager;

  @Inject
  public DoSuspendDeviceSyncHandler(
      Provisioning provisioning,
      MailboxManager mailboxManager,
      DeviceDbManager deviceDbManager,
      CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
      ACLAccessManager aclAccessManager
  ) {
    super();
    mProvisioning                       = provisioning;
    mMailboxManager                     = mailboxManager;
    mDeviceDbManager                    = deviceDbManager;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    mAclAccessManager                   = aclAccessManager;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try {
      final String accountName = context.getParameter("accountName");
      // deviceId defaults to null when absent and is passed to the status write unchanged.
      final String deviceId = context.getParameter("deviceId", null);

      final Account account = mProvisioning.getAccountByName(accountName);
      if (account == null) {
        return encodeError(new UnableToFindAccountError(accountName));
      }
      if (!mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), account)) {
        throw new PermissionDenied();
      }
      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);

      // status 2: device suspended
      mDeviceDbManager.setDeviceStatus(mbox, deviceId, (byte) 2);

      // This runs after the status write, so if setDeviceStatus throws a ZimbraException the cache
      // is left as it was and the error response is returned.
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);

      ZELog.mobile.info("Suspending synchronization for device: " + deviceId);
    } catch (ZimbraException ex) {
      return encodeException(ex);
    }
    // The result of setOk is returned directly as the response.
    return resp.setOk();
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext zepapiContext) {
    return true;
  }
}
