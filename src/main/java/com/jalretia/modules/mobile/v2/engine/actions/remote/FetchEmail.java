package com.jalretia.modules.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Message;
import org.openzal.zal.Provisioning;

/**
 * Gives another server the message of an account of this server (to reply to or forward an email
 * of a shared folder): the request names the account and the item, the answer carries the
 * message in base64.
 */
public class FetchEmail
{
  private final Provisioning   mProvisioning;
  private final MailboxManager mMailboxManager;

  @Inject
  public FetchEmail(Provisioning provisioning, MailboxManager mailboxManager)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
  }

  public void handleRequest(ZELinkStream stream) throws Exception
  {
    JSONObject request = stream.getJSON();
    Account account = mProvisioning.getAccountById(request.getString("accountId"));
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
    Message message = mailbox.getMessageById(mailbox.newOperationContext(), request.getInt("itemId"));
    ByteArrayOutputStream mime = new ByteArrayOutputStream();
    message.getMimeMessage().writeTo(mime);
    stream.writeHeader(new JSONObject().put("ok", true).put("mime", Base64.getEncoder().encodeToString(mime.toByteArray())));
    stream.writeEndOfPacket();
  }
}
