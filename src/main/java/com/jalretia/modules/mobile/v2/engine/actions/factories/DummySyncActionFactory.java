/*
 * Builds the Sync or Fetch answer for a blocked or quarantined device. When run, it works out the
 * device's status and picks the message configured for that status on the account's domain. It
 * fills in the placeholders and encodes the result as one mail with a fixed server id, either as a
 * fetch response or as a new mail in a sync. Nothing is read from or written to the mailbox or
 * sync state.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.papi.ABQMessageHandlerHelper;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessage;
import com.jalretia.modules.mobile.services.ABQService;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.AddNewEmailEvent;
import com.jalretia.modules.mobile.v2.as.events.EmailFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.data.AttachmentEventData;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.modules.mobile.v2.as.events.data.MeetingRequestEventData;
import com.jalretia.modules.mobile.v2.as.events.types.MailAction;
import com.jalretia.modules.mobile.v2.as.events.types.MailPriority;
import com.jalretia.modules.mobile.v2.as.events.types.SMimeType;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.events.utils.ContentProvider;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * The only item a blocked or quarantined device receives: the message of its domain (or the
 * global one) telling the user the device is blocked or waits for approval, with the device id
 * and the user's domain filled in.
 */
public class DummySyncActionFactory
{
  /**
   * Server id of the message: the dummy Inbox id followed by ":1", the same on every run, so
   * repeated syncs and fetches point at one item.
   */
  static final String MESSAGE_ID = DummyFolderSyncActionFactory.INBOX_ID + ":1";

  private final ABQService              mABQService;
  private final ABQMessageHandlerHelper mABQMessageHandlerHelper;
  private final Provisioning            mProvisioning;
  private final Clock                   mClock;

  @Inject
  public DummySyncActionFactory(ABQService abqService, ABQMessageHandlerHelper abqMessageHandlerHelper,
                                Provisioning provisioning, Clock clock)
  {
    mABQService = abqService;
    mABQMessageHandlerHelper = abqMessageHandlerHelper;
    mProvisioning = provisioning;
    mClock = clock;
  }

  public Action create(final String syncKey, final Context context, final boolean fetch)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        Account account = context.getAccount();
        DeviceStatus status = mABQService.computeDeviceStatus(context.getDeviceId(), account);
        // Any status other than Blocked, including one that would let the device in, is shown the
        // quarantine message.
        if (status != DeviceStatus.Blocked)
        {
          status = DeviceStatus.Quarantined;
        }
        Domain domain = mProvisioning.getDomain(account);
        // ABQMessage.DEFAULT is passed together with the domain and the chosen status to pick the
        // text.
        ABQMessage message = mABQMessageHandlerHelper.retrieveDefaultDomain(domain, status, ABQMessage.DEFAULT);
        EmailEventData data = toEmail(message, account, domain, context.getDeviceId());
        // The fetch flag selects the reply form: a fetch response with Success, or a mail added in
        // a sync.
        if (fetch)
        {
          new EmailFetchResponseEvent(MESSAGE_ID, SyncStatus.Success, Optional.of(data)).encode(writer, encoder);
        }
        else
        {
          new AddNewEmailEvent(MESSAGE_ID, data).encode(writer, encoder);
        }
      }

      @Override
      public String toString()
      {
        return "DummySyncAction { " + syncKey + " }";
      }
    };
  }

  /**
   * The recipient is the account name, and the sender and reply-to come from the message.
   * Placeholders are filled in the subject and both bodies, the plain body also supplies the
   * content bytes as UTF-8, and the time is the clock's now in UTC. Priority is high, there are no
   * attachments, and every optional part is empty except the subject and an S/MIME type of None.
   */
  private EmailEventData toEmail(ABQMessage message, Account account, Domain domain, String deviceId)
  {
    String subject = fill(message.getSubject(), domain, deviceId);
    String plain = fill(message.getBodyPlain(), domain, deviceId);
    String html = fill(message.getBodyHtml(), domain, deviceId);
    return new EmailEventData(
      account.getName(),
      message.getFrom(),
      "",
      subject,
      html,
      plain,
      message.getReplyTo(),
      false,
      new ContentProvider(plain.getBytes(StandardCharsets.UTF_8), plain, html),
      ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(mClock.now()), java.time.ZoneOffset.UTC),
      MailPriority.HIGH,
      false,
      false,
      0,
      Collections.<String>emptyList(),
      Collections.<AttachmentEventData>emptyList(),
      Optional.<MeetingRequestEventData>empty(),
      Optional.<MailAction>empty(),
      Optional.of(subject),
      Optional.of(SMimeType.None),
      Optional.<List<ZonedDateTime>>empty(),
      Optional.<String>empty(),
      Optional.<Boolean>empty(),
      Optional.<String>empty()
    );
  }

  /**
   * A null text becomes an empty string, so subject and bodies are never null; each placeholder is
   * replaced wherever it occurs, so a subject holding the device-id placeholder shows the device
   * id instead.
   */
  private static String fill(String text, Domain domain, String deviceId)
  {
    return text == null ? "" : text.replace(ABQMessage.USER_DOMAIN_VAR, domain.getName()).replace(ABQMessage.DEVICE_ID_VAR, deviceId);
  }
}
