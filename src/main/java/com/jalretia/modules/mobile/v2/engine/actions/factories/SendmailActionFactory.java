/*
 * Parses the MIME a device sends into a message when the request is handled, then returns a single
 * action. When executed, the action repairs the From header and then the content type, sends the
 * result through the transport, and can keep it in the Sent folder. The action always ends by
 * encoding one status that reflects the outcome of sending. send is also called by the reply
 * factory with messages it has already merged.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.StatusMailEvent;
import com.jalretia.modules.mobile.v2.engine.exceptions.MimeFixerException;
import com.jalretia.modules.mobile.v2.engine.utils.mime.ContentTypeMimeFixer;
import com.jalretia.modules.mobile.v2.engine.utils.mime.FromHeaderMimeFixer;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;

/**
 * Sends a message composed on a device: its sender and content type are repaired, it goes out
 * through the server's transport and, when the device asks, a copy is kept in Sent.
 */
public class SendmailActionFactory
{
  static final int STATUS_OK           = 1;
  static final int STATUS_SERVER_ERROR = 110;
  static final int STATUS_INVALID_MIME = 107;
  private static final int SENT_FOLDER_ID = 5;

  private final EmailTransport       mEmailTransport;
  private final MailboxManager       mMailboxManager;
  private final FromHeaderMimeFixer  mFromHeaderMimeFixer;
  private final ContentTypeMimeFixer mContentTypeMimeFixer;

  @Inject
  public SendmailActionFactory(
    EmailTransport emailTransport,
    MailboxManager mailboxManager,
    FromHeaderMimeFixer fromHeaderMimeFixer,
    ContentTypeMimeFixer contentTypeMimeFixer
  )
  {
    mEmailTransport = emailTransport;
    mMailboxManager = mailboxManager;
    mFromHeaderMimeFixer = fromHeaderMimeFixer;
    mContentTypeMimeFixer = contentTypeMimeFixer;
  }

  public List<Action> create(final Context context, final InputStream mime, final Boolean saveInSent) throws Exception
  {
    // The stream is read into the message here, so a parsing failure throws from create before any
    // action exists, not inside execute.
    final MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), mime);
    List<Action> actions = new ArrayList<Action>();
    // A null saveInSent counts as false.
    actions.add(send(context, message, saveInSent != null && saveInSent));
    return actions;
  }

  /**
   * The action that repairs, sends and keeps a message, answering with the status of the sending.
   */
  Action send(final Context context, final MimeMessage message, final boolean saveInSent)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        // STATUS_OK stays once the message is sent, even if keeping it in Sent later fails.
        int status = STATUS_OK;
        try
        {
          // The From fix runs first and its result goes to the content-type fix; saveChanges then
          // updates the headers to match the changed message before it is sent.
          MimeMessage fixed = mContentTypeMimeFixer.fix(context, mFromHeaderMimeFixer.fix(context, message));
          fixed.saveChanges();
          mEmailTransport.sendMessage(context.getAccount(), new EmailMessage(fixed));
          if (saveInSent)
          {
            try
            {
              // A failure while saving is only logged: the message has already gone out, so the
              // status stays OK.
              save(context, fixed);
            }
            catch (Exception e)
            {
              ZELog.mobile.warn("Unable to keep in Sent the message of device " + context.getDeviceId() + ": " + ZEUtils.exceptionToString(e));
            }
          }
        }
        catch (MimeFixerException e)
        {
          ZELog.mobile.warn("Invalid message from device " + context.getDeviceId() + ": " + e.getMessage());
          // Repair failures answer STATUS_INVALID_MIME; any other failure, transport errors
          // included, answers STATUS_SERVER_ERROR.
          status = STATUS_INVALID_MIME;
        }
        catch (Exception e)
        {
          ZELog.mobile.warn("Unable to send the message of device " + context.getDeviceId() + ": " + ZEUtils.exceptionToString(e));
          status = STATUS_SERVER_ERROR;
        }
        // Written on every path that returns normally, so the device gets exactly one status.
        new StatusMailEvent(status).encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "SendMailAction";
      }
    };
  }

  private void save(Context context, MimeMessage message) throws Exception
  {
    // The message is serialized to memory so that its byte size can be passed along with the
    // stream.
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    message.writeTo(raw);
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(context.getAccount());
    OperationContext operationContext = new OperationContext(context.getAccount());
    // Only the TO recipients are recorded, and with none the recipient string is empty. The
    // message is added to SENT_FOLDER_ID with the current time.
    InternetAddress[] recipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.TO);
    mailbox.addMessage(operationContext, new ByteArrayInputStream(raw.toByteArray()), raw.size(), System.currentTimeMillis(),
      SENT_FOLDER_ID, true, 0, Collections.<String>emptyList(), -1,
      recipients == null ? "" : InternetAddress.toString(recipients), null);
  }
}
