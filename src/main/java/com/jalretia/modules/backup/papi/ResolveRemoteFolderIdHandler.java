/*
 * Handles the resolveRemoteFolderId request by finding or creating a folder in an account's
 * mailbox and returning its numeric id. It looks up the requesting account and the target mailbox,
 * then resolves a mountpoint target folder by id. It appends a relative path to that folder's path
 * and tries to create the folder there, reading the existing one instead when creation reports it
 * already exists. Every mailbox call runs under an operation context built from the requester.
 */
package com.jalretia.modules.backup.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.AlreadyExistsException;

public class ResolveRemoteFolderIdHandler extends ZEPAPIHandler
{
  public final static String NAME               = "resolveRemoteFolderId";
  public final static String ACCOUNT_ID         = "accountId";
  public final static String REQUESTER_ID       = "requesterId";
  public final static String MOUNTPOINT_TARGET_ID = "mountpointTargetId";
  public final static String RELATIVE_PATH      = "relativePath";
  public final static String FOLDER_ID          = "folderId";

  private final Provisioning    provisioning;
  private final MailboxManager mailboxManager;

  @Inject
  public ResolveRemoteFolderIdHandler(
    Provisioning provisioning, MailboxManager mailboxManager
  ) {
    this.provisioning = provisioning;
    this.mailboxManager = mailboxManager;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException {
    Account requester = provisioning.getAccountById(context.getParameter(REQUESTER_ID));
    Mailbox mbox = mailboxManager.getMailboxByAccountId(context.getParameter(ACCOUNT_ID));
    // Mailbox operations below run with the requester's identity, not the mailbox owner's.
    OperationContext octxt = new OperationContext(requester);
    // The target id parameter is parsed as a decimal int, so a non-numeric value throws
    // NumberFormatException before any folder is touched.
    Folder mountpointTarget = mbox.getFolderById(octxt,Integer.parseInt(context.getParameter(MOUNTPOINT_TARGET_ID)));
    // Plain concatenation, so the relative path must carry its own leading separator: target
    // "/Inbox" plus "/Sub" gives "/Inbox/Sub", while "Sub" would give "/InboxSub".
    String path = mountpointTarget.getPath() + context.getParameter(RELATIVE_PATH);
    Folder folder;
    // Creating first and looking up on AlreadyExistsException means a repeated call with the same
    // path returns the same id instead of failing.
    try {
      folder = mbox.createFolder(octxt, path);
    } catch ( AlreadyExistsException e ) {
      folder = mbox.getFolderByPath(octxt, path);
    }
    ZEPAPIResponse response = new ZEPAPIResponse();
    JSONObject responseObject = new JSONObject();
    responseObject.put(FOLDER_ID,folder.getId());
    return response.setResponse(responseObject).setOk();
  }
}
