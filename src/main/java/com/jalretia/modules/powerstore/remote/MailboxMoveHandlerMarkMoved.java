/*
 * Link request handler for "markMoved" that records or reads a mailbox's move notes on this
 * server. It reads accountId, sourceHost and command from the request, resolves the account and
 * mailbox, and dispatches on the command. With "set" it stores notes naming the local server
 * hostname as destination, and with "get" it returns the notes matching that hostname. Other
 * commands and any exception produce ok=false with a GenericError, and exceptions are also logged.
 * The response header is written in the finally block on every path.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIResponse;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class MailboxMoveHandlerMarkMoved implements ZxLinkRequestHandler
{
  public static final String NAME = "markMoved";

  private final MailboxMoveHandlerHelper mMailboxMoveHandlerHelper;
  private final MailboxManager           mMailboxManager;
  private final Provisioning             mProvisioning;

  @Inject
  public MailboxMoveHandlerMarkMoved(
      final MailboxMoveHandlerHelper mailboxMoveHandlerHelper,
      final @CustomInstanceBinding MailboxManager mailboxManager,
      final @CustomInstanceBinding Provisioning provisioning
  )
  {
    mMailboxMoveHandlerHelper = mailboxMoveHandlerHelper;
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
  }

  @Override
  public boolean match(String action)
  {
    return NAME.equals(action);
  }

  @Override
  public void exec(
      ZELinkStream stream,
      JSONObject request
  ) throws Exception
  {
    ZEPAPIResponse response = new ZEPAPIResponse();
    try
    {
      // All three fields are read up front, so a "get" request still has to carry sourceHost.
      String accountId   = request.getString("accountId");
      String sourceHost  = request.getString("sourceHost");
      String command     = request.getString("command");

      Account account = mProvisioning.assertAccountById(accountId);
      Mailbox mailbox = mMailboxManager.getMailboxByAccountId(accountId, true);

      switch(command){
        case "set":
          // The destination is always this server's hostname, which is also the host that "get"
          // matches against.
          mMailboxMoveHandlerHelper.markMovedMailbox(
              mailbox,
              account,
              sourceHost,
              mProvisioning.getLocalServer().getServerHostname()
          );
          response.setOk();
          break;
        case "get":
          // Reads the notes that "set" recorded for the local server hostname as destination;
          // notes with another destination_host are returned as an empty object.
          Container notes = mMailboxMoveHandlerHelper.getMailboxNotes(mailbox, mProvisioning.getLocalServer().getServerHostname());
          response.setOk();
          // Converts the notes container to a JSONObject through its JSON string.
          response.setResponse(JSONObject.fromString(notes.toJsonString()));
          break;
        // Any other command string, including one with different case, is rejected without
        // touching the mailbox notes.
        default:
          response.setOk(false);
          response.setResponse(new GenericError("Unsupported request").toJSON());
      }
    }
    catch(Exception t)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(t));

      response.setOk(false);
      // The exception message becomes the error text and may be null.
      response.setResponse(new GenericError(t.getMessage()).toJSON());
    }
    finally
    {
      stream.writeHeader(response.json());
    }
  }
}
