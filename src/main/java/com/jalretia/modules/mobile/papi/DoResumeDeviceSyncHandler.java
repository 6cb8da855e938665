/*
 * Handles a request that marks one mobile device of an account as active again. It reads
 * accountName and deviceId and looks the account up through Provisioning. When no account matches,
 * it answers with an encoded UnableToFindAccountError. The caller must either be that account or
 * hold the ACL right to modify its status, otherwise PermissionDenied is thrown. The device status
 * is then written in the account's mailbox and the response is marked ok, while a ZimbraException
 * is returned as an encoded exception.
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
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoResumeDeviceSyncHandler extends ZEPAPIHandler {

  private final Provisioning         mProvisioning;
  private final DeviceDbManager      mDeviceDbManager;
  private       MailboxManager       mMailboxManager;
  private final ACLAccessManager     mAclAccessManager;

  @Inject
  public DoResumeDeviceSyncHandler(
      Provisioning provisioning,
      DeviceDbManager deviceDbManager,
      MailboxManager mailboxManager,
      ACLAccessManager aclAccessManager
  ) {
    mProvisioning   = provisioning;
    mDeviceDbManager  = deviceDbManager;
    mMailboxManager = mailboxManager;
    mAclAccessManager = aclAccessManager;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try {
      String accountName = context.getParameter("accountName");
      // deviceId is optional and is passed on as null when absent, so the status write receives
      // whatever the request held.
      String deviceId = context.getParameter("deviceId", null);

      Account account = mProvisioning.getAccountByName(accountName);
      if (account == null) {
        return encodeError(new UnableToFindAccountError(accountName));
      }
      // An account may resume its own device without the ACL right, because equality with the auth
      // account short-circuits the check.
      if (!(context.getAuthAccount().equals(account)) && !mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), account)) {
        throw new PermissionDenied();
      }

      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
      // status 1: device active
      mDeviceDbManager.setDeviceStatus(mbox, deviceId, (byte) 1);
      ZELog.mobile.info("Resuming synchronization for device: " + deviceId);
    } catch (ZimbraException ex) {
      return encodeException(ex);
    }
    resp.setOk();
    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext zepapiContext) {
    return true;
  }
}
