/*
 * Restores an account's chat data from the JSON carried in a mailbox move request, then replies on
 * the link stream with ok, or with ok=false and the error JSON. The account must resolve by id,
 * and the restore runs inside a log context for the account and the source host.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.backup.ChatBackupHelper4MailboxMove;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class MailboxMoveHandlerStoreChat implements ZxLinkRequestHandler
{
  public static final String NAME = "MailboxMoveStoreChat";

  private final Provisioning               mProvisioning;
  private final ChatBackupHelper4MailboxMove mChatBackupHelper;
  private final MailboxMoveHandlerHelper mHandlerHelper;

  @Inject
  public MailboxMoveHandlerStoreChat(
    Provisioning provisioning,
    ChatBackupHelper4MailboxMove chatBackupHelper,
    MailboxMoveHandlerHelper handlerHelper
  )
  {
    mProvisioning      = provisioning;
    mChatBackupHelper  = chatBackupHelper;
    mHandlerHelper = handlerHelper;
  }

  @Override
  public boolean match(String action)
  {
    return NAME.equals(action);
  }

  @Override
  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    JSONObject response = new JSONObject();
    try {
      String accountId = request.getString("accountId");
      JSONObject chat  = request.getJSONObject("chat");

      Account account = mProvisioning.assertAccountById(accountId);
      mHandlerHelper.beginLogContext(
        account,
        stream.getSourceHost(),
        NAME
      );

      // No data streams are read; the whole chat payload travels in the request's "chat" object.
      mChatBackupHelper.restoreFromJson(account, chat, true);
      response.put("ok", true);
    }
    catch (ZxError e) {
      response.put("ok", false);
      response.put("error", e.toJSON());
    }
    catch (Exception e) {
      response.put("ok", false);
      response.put("error", new GenericError(e.getMessage()).toJSON());
    }
    finally {
      // The nested finally ends the log context even when writing the header throws.
      try {
        stream.writeHeader(response);
      }
      finally {
        mHandlerHelper.endLogContext();
      }
    }
  }
}
