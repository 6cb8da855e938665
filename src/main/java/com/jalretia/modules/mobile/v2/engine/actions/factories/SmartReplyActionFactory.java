/*
 * Turns a device's reply into a send action. The device's MIME is parsed, and when the request
 * names a source item, the original message is loaded from the account's mailbox. It is then
 * merged with the device's message by a merger chosen from the replaceMime flag. The result goes
 * to SendmailActionFactory.send, which repairs, sends and saves it; SmartForwardActionFactory
 * delegates here too.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.exceptions.MimeFixerException;
import com.jalretia.modules.mobile.v2.engine.utils.mime.MimeContentMergerFactory;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;

/**
 * Sends a reply composed on a device: the message it sent is merged with the one answered (unless
 * the device sent the whole message itself) and then sent as any other.
 */
public class SmartReplyActionFactory
{
  private final SendmailActionFactory    mSendmailActionFactory;
  private final MimeContentMergerFactory mMimeContentMergerFactory;
  private final MailboxManager           mMailboxManager;

  @Inject
  public SmartReplyActionFactory(
    SendmailActionFactory sendmailActionFactory,
    MimeContentMergerFactory mimeContentMergerFactory,
    MailboxManager mailboxManager
  )
  {
    mSendmailActionFactory = sendmailActionFactory;
    mMimeContentMergerFactory = mimeContentMergerFactory;
    mMailboxManager = mailboxManager;
  }

  public Action create(
    Context context,
    Optional<SourceData> sourceData,
    Optional<InputStream> mime,
    boolean saveInSent,
    boolean replaceMime
  ) throws MimeFixerException
  {
    try
    {
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), mime.getValue());
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(context.getAccount());
      // Without source data, or without an item id in it, the device's message is sent as it is,
      // with no merge.
      if (sourceData.hasValue() && sourceData.getValue().getItemId().hasValue())
      {
        OperationContext operationContext = new OperationContext(context.getAccount());
        // The item id is parsed from the device's string form, and only its numeric item part is
        // used to load the message.
        int itemId = ItemId.fromString(sourceData.getValue().getItemId().getValue()).getItemId();
        MimeMessage original = mailbox.getMessageById(operationContext, itemId).getMimeMessage();
        message = mMimeContentMergerFactory.make(context, replaceMime).merge(mailbox, original, message);
      }
      return mSendmailActionFactory.send(context, message, saveInSent);
    }
    catch (MimeFixerException e)
    {
      // Rethrown unchanged so the catch below does not wrap it again.
      throw e;
    }
    catch (Exception e)
    {
      // Any other failure, such as unreadable MIME or an original that cannot be loaded, is
      // reported as a MimeFixerException, so callers handle a single exception type.
      throw new MimeFixerException("Unable to read the message sent by the device", e);
    }
  }
}
