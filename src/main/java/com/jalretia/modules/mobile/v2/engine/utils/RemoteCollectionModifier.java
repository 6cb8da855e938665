/*
 * Resolves the account by id, opens its mailbox and an operation context for it, then creates,
 * updates or deletes a folder depending on "operation". The account and mailbox lookups run before
 * the try, so their failures leave handle as exceptions. Everything inside the switch, including
 * unparsable numbers, an unknown or missing operation and mailbox errors, is logged and answered
 * with an "error" entry and a not-ok status.
 */
package com.jalretia.modules.mobile.v2.engine.utils;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

/**
 * Serves "remoteCollectionModifier" on the server that hosts the mailbox: creates, updates
 * (renames or moves) or deletes one of its folders for a device synchronized through another
 * server. Parameters: accountId, operation (create, update or delete), folderId, parentId, name,
 * view. Replies "folderId" of the folder created or changed, or an "error" string.
 */
public class RemoteCollectionModifier extends ZEPAPIHandler
{
  /**
   * Item type passed to delete so the id is removed as a folder.
   */
  private static final byte TYPE_FOLDER = 1;

  private final Provisioning   mProvisioning;
  private final MailboxManager mMailboxManager;

  @Inject
  public RemoteCollectionModifier(Provisioning provisioning, MailboxManager mailboxManager)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    Account account = mProvisioning.assertAccountById(context.getParameter("accountId"));
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
    OperationContext operationContext = new OperationContext(account, false);
    String operation = context.getParameter("operation");
    try
    {
      // A request without "operation" makes this switch throw NullPointerException, which the
      // catch below turns into an error response.
      switch (operation)
      {
        case "create":
        {
          // parentId is required; view falls back to the string "5" when the request has none.
          Folder folder = mailbox.createFolder(operationContext, context.getParameter("name"),
            Integer.parseInt(context.getParameter("parentId")), (byte) 0,
            Byte.parseByte(context.getParameter("view", "5")), 0, null, null);
          resp.json().put("folderId", folder.getId());
          break;
        }
        case "update":
        {
          // The folder is loaded first so that any parameter left out can default to its current
          // value.
          Folder folder = mailbox.getFolderById(operationContext, Integer.parseInt(context.getParameter("folderId")));
          // Sending only a name renames in place; sending only a parentId moves the folder and
          // keeps its name.
          mailbox.rename(operationContext, folder.getId(), folder.getType(),
            context.getParameter("name", folder.getName()),
            Integer.parseInt(context.getParameter("parentId", String.valueOf(folder.getParentId()))));
          resp.json().put("folderId", folder.getId());
          break;
        }
        case "delete":
        {
          int folderId = Integer.parseInt(context.getParameter("folderId"));
          // The folder is not loaded first, so an unknown id surfaces as whatever delete throws
          // and is caught below.
          mailbox.delete(operationContext, folderId, TYPE_FOLDER);
          resp.json().put("folderId", folderId);
          break;
        }
        default:
          throw new IllegalArgumentException("Unknown folder operation " + operation);
      }
      // Reached only when the chosen operation completed without throwing.
      resp.setOk();
    }
    catch (Exception e)
    {
      // The log keeps only the message; the response carries the full exception text.
      ZELog.mobile.warn("Unable to " + operation + " folder of " + account.getName() + ": " + e.getMessage());
      resp.json().put("error", ZEUtils.exceptionToString(e));
      resp.setOk(false);
    }
    return resp;
  }
}
