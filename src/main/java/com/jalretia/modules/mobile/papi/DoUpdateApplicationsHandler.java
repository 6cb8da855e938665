/*
 * Handles a request that stores the approved and unapproved application lists for one mobile
 * device of an account. It resolves the account by name, fetches its mailbox and passes both lists
 * to DeviceDbManager.updateApplications as received. The response then carries a confirmation
 * message and is marked ok. A missing account gives an encoded UnableToFindAccountError.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class DoUpdateApplicationsHandler extends ZEPAPIHandler {

  private final Provisioning    mProvisioning;
  private final DeviceDbManager mDeviceDbManager;
  private MailboxManager mMailboxManager;


  @Inject
  public DoUpdateApplicationsHandler(
      Provisioning provisioning,
      DeviceDbManager deviceDbManager, MailboxManager mailboxManager
  ) {
    mProvisioning   = provisioning;
    mDeviceDbManager  = deviceDbManager;
    mMailboxManager = mailboxManager;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try {
      final String accountName = context.getParameter("accountName");
      final String deviceId = context.getParameter("deviceId", null);
      // The device id and both lists default to null when absent and are handed on unchanged, so
      // the database layer decides what a null value means.
      final String applicationApproved = context.getParameter("approvedApplications", null);
      final String unapprovedApplications = context.getParameter("unapprovedApplications", null);

      final Account account = mProvisioning.getAccountByName(accountName);
      if (account == null) {
        return encodeError(new UnableToFindAccountError(accountName));
      }

      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
      mDeviceDbManager.updateApplications(
          mbox, deviceId, applicationApproved, unapprovedApplications);

      resp.json().put("response", new JSONObject().put("message", "Permitted applications resetted."));

      resp.setOk();
    } catch (Throwable ex) {
      return encodeException(ex);
    }
    return resp;
  }
}
