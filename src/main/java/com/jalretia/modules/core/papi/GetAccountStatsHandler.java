/*
 * Counts the items in one account's mailbox by type and returns the totals as JSON. The account
 * parameter is tried first as an id and then as a name. An ACL check then requires that the caller
 * may modify the account's status. The mailbox is walked with one item-list fetch per type code,
 * each item is tallied into its own counter, and messages are further split into spam and trash.
 * Any exception, including a permission failure, becomes an error response, and delegated admins
 * may call it.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.util.List;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

public class GetAccountStatsHandler extends ZEPAPIHandler {

  private final Provisioning     mProvisioning;
  private final ACLAccessManager mAclAccessManager;

  @Inject
  public GetAccountStatsHandler(Provisioning provisioning,
                                ACLAccessManager aclAccessManager)
  {
    mProvisioning = provisioning;
    mAclAccessManager = aclAccessManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      // Created before the parameter is checked and shared by every item-list fetch below.
      OperationContext zContext = mProvisioning.createZContext();

      JSONObject response = new JSONObject();

      String queryAccount = context.getParameter("account");

      // A missing parameter is answered as an invalid value error without any account lookup.
      if(queryAccount == null)
      {
        return encodeError(resp, new InvalidValueForParameter("account"));
      }

      Account account = mProvisioning.getAccountById(queryAccount);
      if(account == null)
      {
        account = mProvisioning.getAccountByName(queryAccount);
      }
      // PermissionDenied thrown here is caught by the catch at the end and encoded like any other
      // exception.
      if(!mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), account))
      {
        throw new PermissionDenied();
      }

      if(account == null)
      {
        return encodeError(resp, new UnableToFindAccountError(queryAccount));
      }


      Mailbox mbox = Mailbox.getByAccount(account);
      // Every counter starts at zero, so a type with no items reports 0.
      int appointmentCount = 0;
      int chatCount = 0;
      int contactCount = 0;
      int conversationCount = 0;
      int documentCount = 0;
      int flagCount = 0;
      int folderCount = 0;
      int msgTotal = 0;
      int msgSpam = 0;
      int msgTrash = 0;
      int mountPointCount = 0;
      int noteCount = 0;
      int searchFolderCount = 0;
      int tagCount = 0;
      int taskCount = 0;
      int virtualConversationCount = 0;
      int wikiCount = 0;
      int systemFolders = 0;

      // item type codes; 7 is not queried
      byte types[] = {1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16};

      // One list is fetched per type code. The folder list also holds the search folders and mount
      // points, which have lists of their own, so each item is counted only in the list of its own
      // type. An item whose type has no case is ignored.
      for(byte type : types)
      {
        List<Item> itemList = mbox.getItemList(type,zContext);
        for(Item item : itemList)
        {
          if(item.getType() != type)
          {
            continue;
          }
          switch (item.getType())
          {
            case 1: // folder
              folderCount++;
              // Folders whose id is at most the mailbox's highest system id also count as system
              // folders, so systemFolders never exceeds folderCount. If that id were 16, folders 2
              // and 16 would count and folder 257 would not.
              if(item.getId() <= Mailbox.getHighestSystemId())
              {
                systemFolders++;
              }
              break;

            case 2: // search folder
              searchFolderCount++;
              break;

            case 3: // tag
              tagCount++;
              break;

            case 4: // conversation
              conversationCount++;
              break;

            case 5: // message
              msgTotal++;
              // Spam is tested first, so a message reporting both spam and trash counts only as
              // spam. Either way it stays in the total.
              if(item.inSpam())
              {
                msgSpam++;
              }
              else if (item.inTrash())
              {
                msgTrash++;
              }
              break;

            case 6: // contact
              contactCount++;
              break;

            case 8: // document
              documentCount++;
              break;

            case 9: // note
              noteCount++;
              break;

            case 10: // flag
              flagCount++;
              break;

            case 11: // appointment
              appointmentCount++;
              break;

            case 12: // virtual conversation
              virtualConversationCount++;
              break;

            case 13: // mount point
              mountPointCount++;
              break;

            case 14: // wiki
              wikiCount++;
              break;

            case 15: // task
              taskCount++;
              break;

            case 16: // chat
              chatCount++;
              break;

            // Codes without a case land here and are not counted.
            default:
              break;
          }
        }
      }

      // Message counts are not written at this level; they are grouped under messageStats below.
      response.put("appointmentCount", appointmentCount);
      response.put("chatCount", chatCount);
      response.put("contactCount", contactCount);
      response.put("conversationCount", conversationCount);
      response.put("documentCount", documentCount);
      response.put("flagCount", flagCount);
      response.put("folderCount", folderCount);
      response.put("mountPointCount", mountPointCount);
      response.put("noteCount", noteCount);
      response.put("searchFolderCount", searchFolderCount);
      response.put("tagCount", tagCount);
      response.put("taskCount", taskCount);
      response.put("virtualConversationCount", virtualConversationCount);
      response.put("wikiCount", wikiCount);
      response.put("systemFolders", systemFolders);

      JSONObject msgStats = new JSONObject();
      msgStats.put("total",msgTotal);
      msgStats.put("spam",msgSpam);
      msgStats.put("trash",msgTrash);

      response.put("messageStats",msgStats);

      resp.json().put("response", response);

      resp.setOk();
    }
    catch (Exception e)
    {
      // Missing account, permission and mailbox errors all end up in the same encoded error
      // response.
      return encodeException(resp, e);
    }
    return resp;
  }

  /**
   * Answers true whatever the context, so the canModifyAccountStatus check above decides which
   * accounts a delegated admin may query.
   */
  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    return true;
  }
}
