/*
 * Answers a "remoteFolderHierarchy" request: match tells whether an action is this one, and exec
 * does the work. exec loads the owner's mailbox, walks every folder of it, keeps each one whose
 * parent chain reaches the requested folder, and sends them all in a single header with "ok" and
 * "folders", followed by an end-of-packet marker.
 */
package com.jalretia.modules.mobile.v2.engine.utils;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

/**
 * Gives another server the folders under a folder of an account of this server (the content of a
 * shared folder a device synchronizes): id, name, parent, view and change sequence of each.
 */
public class RemoteFolderHierarchyHelper
{
  /**
   * Action name that match compares against.
   */
  static final String ACTION = "remoteFolderHierarchy";

  private static final byte TYPE_FOLDER = 1;

  private final Provisioning   mProvisioning;
  private final MailboxManager mMailboxManager;

  @Inject
  public RemoteFolderHierarchyHelper(Provisioning provisioning, MailboxManager mailboxManager)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
  }

  public boolean match(String action)
  {
    return ACTION.equals(action);
  }

  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    Account owner = mProvisioning.getAccountById(request.getString("accountId"));
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(owner);
    OperationContext operationContext = mailbox.newOperationContext();
    // The requested folder itself is listed too, since isUnder returns true at once for it.
    int root = request.getInt("folderId");
    JSONArray folders = new JSONArray();
    // Each folder walks its own parent chain, so the work grows with the number of folders times
    // their depth.
    for (Item item : mailbox.getItemList(TYPE_FOLDER, operationContext))
    {
      Folder folder = mailbox.getFolderById(operationContext, item.getId());
      if (isUnder(mailbox, operationContext, folder, root))
      {
        folders.put(new JSONObject()
          .put("id", folder.getId())
          .put("name", folder.getName())
          .put("parentId", folder.getFolderId())
          .put("view", folder.getDefaultView())
          .put("sequence", folder.getModifiedSequence()));
      }
    }
    // No per-folder packets: the whole list goes out in one header.
    stream.writeHeader(new JSONObject().put("ok", true).put("folders", folders));
    stream.writeEndOfPacket();
  }

  /**
   * Climbs parents until it reaches root (true) or a folder that is its own parent (false).
   * Example: root 10, folder 12 inside 11 inside 10 walks 12, 11, 10 and returns true; a chain
   * that reaches a self-parented folder without meeting 10 returns false.
   */
  private static boolean isUnder(Mailbox mailbox, OperationContext operationContext, Folder folder, int root)
  {
    Folder current = folder;
    while (current.getId() != root)
    {
      if (current.getId() == current.getFolderId())
      {
        return false;
      }
      current = mailbox.getFolderById(operationContext, current.getFolderId());
    }
    return true;
  }
}
