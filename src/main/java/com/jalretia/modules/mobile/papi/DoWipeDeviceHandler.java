/*
 * Handles a request that orders a remote wipe of one mobile device, wiping either the whole device
 * or only the account. The request is refused unless confirm is true, and this check comes before
 * any lookup. The account is resolved by name, and the caller must be that account or hold the ACL
 * right to modify its status. For an account-only wipe the device's recorded EAS version must be
 * at least 16.1. Otherwise the response reports ok false with a message, and the chosen status
 * code is written for the device.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoWipeDeviceHandler extends ZEPAPIHandler {

  private final Provisioning    mProvisioning;
  private final DeviceDbManager mDeviceDbManager;
  private final MailboxManager  mMailboxManager;
  private final ACLAccessManager mAclAccessManager;

  @Inject
  public DoWipeDeviceHandler(
      Provisioning provisioning,
      DeviceDbManager deviceDbManager,
      MailboxManager mailboxManager,
      ACLAccessManager aclAccessManager
  ) {
    super();
    mProvisioning = provisioning;
    mDeviceDbManager = deviceDbManager;
    mMailboxManager = mailboxManager;
    mAclAccessManager = aclAccessManager;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try {
      final String accountName = context.getParameter("accountName");
      final String deviceId = context.getParameter("deviceId", null);
      final boolean confirm = context.getBoolean("confirm", false);
      final boolean accountOnlyRemoteWipe = context.getBoolean("accountOnlyRemoteWipe", false);
      // status 5: account-only remote wipe, status 3: full remote wipe
      final byte request = accountOnlyRemoteWipe ?
          (byte) 5 :
          (byte) 3;

      // When confirm is missing or false, nothing is looked up or written and the handler answers
      // InvalidValueForParameter.
      if (!confirm) {
        return encodeError(new InvalidValueForParameter("confirm"));
      }

      final Account account = mProvisioning.getAccountByName(accountName);
      if (account == null) {
        return encodeError(new UnableToFindAccountError(accountName));
      }
      // The caller may wipe its own account's device without the ACL right, since equality with
      // the auth account short-circuits the check.
      if (!context.getAuthAccount().equals(account) && !mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), account)) {
        throw new PermissionDenied();
      }

      final Mailbox mbox = mMailboxManager.getMailboxByAccount(account);

      if (request == 5) {
        // The device record is read only for the account-only case, because the version check
        // applies to it alone.
        DbDeviceInfo dbDeviceInfo = mDeviceDbManager.readDevicesInfo(mbox, new DeviceId(deviceId));
        if (!dbDeviceInfo.getEasVersion().isAtLeast(EasVersion.EAS_161)) {
          // This path returns without calling setOk and sets ok and error directly in the JSON, so
          // no status is written.
          resp.json().put("ok", false);
          resp.json().put("error", "EAS version used by the device must be at least 16.1");
          return resp;
        }
      }

      // For example, accountOnlyRemoteWipe=false writes status 3 without reading the device
      // record, while true writes 5 only after the version check passes.
      mDeviceDbManager.setDeviceStatus(mbox, deviceId, request);


    } catch (ZimbraException ex) {
      return encodeException(ex);
    }
    return resp.setOk();
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext zepapiContext) {
    return true;
  }
}
