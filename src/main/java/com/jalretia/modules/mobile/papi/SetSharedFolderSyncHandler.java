/*
 * Turns synchronization of one shared folder, given as a mountpoint item in an account's mailbox,
 * on or off. For an account local to this server it looks up the mountpoint by item id. It then
 * passes the mailbox, an ItemId pairing the mountpoint's remote id with the local item id, and the
 * flag to MobileClientSharedFolderSyncSoapHandler. For an account hosted elsewhere it re-sends the
 * original request parameters to the account's mail host. If that host does not answer ok, its
 * error is reported.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.MobileClientSharedFolderSyncSoapHandler;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;

public class SetSharedFolderSyncHandler extends ZEPAPIHandler {

  private final Provisioning                               mProvisioning;
  private final MailboxManager                             mMailboxManager;
  private final ZEClientHelper                             mClientHelper;
  private final MobileClientSharedFolderSyncSoapHandler mMobileClientSharedFolderSyncSoapHandler;

  @Inject
  public SetSharedFolderSyncHandler(
      Provisioning provisioning,
      MailboxManager mailboxManager,
      ZEClientHelper clientHelper,
      MobileClientSharedFolderSyncSoapHandler mobileClientSharedFolderSyncSoapHandler
  ) {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mClientHelper = clientHelper;
    mMobileClientSharedFolderSyncSoapHandler
        = mobileClientSharedFolderSyncSoapHandler;
  }

  @Override
  public ZEPAPIResponse handle(
      ZEPAPIContext context
  ) throws ZxError, JSONException {
    String accountStr = context.getParameter("account");
    // itemId must be a decimal integer; parseInt throws NumberFormatException, and with no catch
    // in this method, bad input and lookup failures propagate to the caller.
    int itemId = Integer.parseInt(context.getParameter("itemId"));
    boolean allowed = context.getBoolean("allowed");

    Account account = ZEUtils.getAccountByNameOrId(mProvisioning , accountStr);
    // An unknown name or id is thrown as NoSuchAccountException rather than returned as an error
    // response.
    if (account == null) {
      throw new NoSuchAccountException(accountStr);
    }
    if(!account.isLocalAccount())
    {
      // The forwarded request keeps every original parameter, with module and action set
      // explicitly to this action.
      JSONObject request = new JSONObject(context.getOriginalParameters());
      request.put("module", "ZxMobile");
      request.put("action", "setSharedFolderSync");
      ZELinkStream response = mClientHelper.sendRequestTo(request, account.getMailHost());
      JSONObject responseJson = response.getJSON();
      // A reply with no ok field counts as failure; the remote error text is used if present,
      // otherwise a message naming the folder id and account.
      if(!responseJson.optBoolean("ok", false))
      {
        return new ZEPAPIResponse().setOk(false).setMessage(responseJson.optString("error", "Unable to set synchronization for folder " + itemId + ", account " + account));
      }
    }
    else
    {
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);

      // The item id must name a mountpoint in the account's own mailbox; its remote id and the
      // local id together form the ItemId passed on.
      Mountpoint mountpoint = mailbox.getMountpointById(mailbox.newOperationContext(), itemId);
      mMobileClientSharedFolderSyncSoapHandler.setSharedFolderSync(mailbox, new ItemId(mountpoint.getRemoteId(), itemId), allowed);
    }
    return new ZEPAPIResponse().setOk();
  }
}
