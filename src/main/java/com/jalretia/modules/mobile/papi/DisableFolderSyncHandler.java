/*
 * Finds the account by name or id, gets its mailbox and, with a new operation context, sets the
 * ActiveSync disabled flag of one item to the value of the disable parameter. An unknown account
 * throws NoSuchAccountException rather than returning an error response.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.cli.DisableFolderSyncCommand;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;

/**
 * Keeps a folder of an account from being synchronized to its devices, or lets it be again.
 */
public class DisableFolderSyncHandler extends ZEPAPIHandler
{
  private final Provisioning   mProvisioning;
  private final MailboxManager mMailboxManager;

  @Inject
  public DisableFolderSyncHandler(Provisioning provisioning, MailboxManager mailboxManager)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String accountName = context.getParameter(DisableFolderSyncCommand.ACCOUNT);
    // The item id must be an integer; otherwise parseInt throws NumberFormatException before any
    // account is looked up.
    int itemId = Integer.parseInt(context.getParameter(DisableFolderSyncCommand.ITEM_ID));
    boolean disable = context.getBoolean(DisableFolderSyncCommand.DISABLE);

    Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountName);
    if (account == null)
    {
      throw new NoSuchAccountException(accountName);
    }
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
    // The same call re-enables the folder when disable is false, so one command handles both
    // directions.
    mailbox.setActiveSyncDisabled(mailbox.newOperationContext(), itemId, disable);
    // For item 257 with disable true the answer reads "Folder 257 disabled".
    return new ZEPAPIResponse().setOk().setMessage("Folder " + itemId + (disable ? " disabled" : " enabled"));
  }
}
