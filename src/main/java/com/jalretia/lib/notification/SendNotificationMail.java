/*
 * Delivers one notification by email: the constructor collects the recipient set, and run tries
 * each address on its own, retrying those that failed. Delivered addresses leave the set, so each
 * later pass retries only what is still pending. If addresses remain after the last pass, a
 * warning notification naming them is raised through the notifier, guarded by its shared failure
 * flag.
 */
package com.jalretia.lib.notification;

import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailMessageFactory;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.mail.MessagingException;

import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class SendNotificationMail implements Runnable
{
  private final ZENotifier mNotifier;
  private final Provisioning mProvisioning;
  private final Notification mNotification;
  private final ServerConfig mServerConfig;
  private final EmailMessageFactory mEmailMessageFactory;
  private Set<String> mEmailsToSendTo = new HashSet<String>(16);          //Lists el caso dove il primo tentativo d'invio parzialmente funziona
  /**
   * Holds the latest exception text for each failing address; a later failure overwrites the
   * earlier one.
   */
  private Map<String, String> mAddressExceptionMap = new HashMap<String, String>(16);

  public SendNotificationMail(
    @Nonnull ZENotifier notifier,
    @Nonnull Provisioning provisioning,
    @Nonnull Notification notification,
    @Nonnull EmailMessageFactory emailMessageFactory,
    @Nonnull ConfigProvider configProvider
  )
  {
    mNotifier = notifier;
    mProvisioning = provisioning;
    mNotification = notification;
    mEmailMessageFactory = emailMessageFactory;
    mServerConfig = configProvider.getServerConfig();
    // Server addresses and the notification's extra addresses are merged in a set, so duplicates
    // are sent once, and an empty address is dropped.
    mEmailsToSendTo.addAll(mServerConfig.getNotificationEmailAddresses(mProvisioning.getLocalServer()));
    mEmailsToSendTo.addAll(mNotification.additionalNotificationEmails());
    mEmailsToSendTo.remove( "" );
  }

  @Override
  public void run()
  {
    int failureCounter = 0;
    // At most three passes: after the first failed pass it waits 30 seconds, after the second 5
    // minutes, and after the third it stops without waiting.
    while(failureCounter < 3)
    {
      Iterator<String> emailsIterator = mEmailsToSendTo.iterator();
      while (emailsIterator.hasNext()) {
        String emailAddress = emailsIterator.next();

        // The address "zimbra", in any case, is dropped without a send attempt.
        if(emailAddress.equalsIgnoreCase("zimbra"))
        {
          emailsIterator.remove();
          continue;
        }

        try
        {
          sendEmail(new String[]{ emailAddress });
          // Removing through the iterator avoids a ConcurrentModificationException while looping
          // over the set.
          emailsIterator.remove();
        }
        catch (Exception e)
        {
          String exceptionString = ZEUtils.exceptionToString(e);
          mAddressExceptionMap.put(emailAddress,exceptionString);

          ZELog.core.warn("Exception: unable to send notification to " + emailAddress + ": " + exceptionString );
        }
      }

      if(mEmailsToSendTo.isEmpty())
        break;

      failureCounter ++;

      try
      {
        delayRetry( failureCounter );
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag and stops retrying; the remaining addresses then go to the
        // failure path below.
        Thread.currentThread().interrupt();
        break;
      }
    }

    if (!mEmailsToSendTo.isEmpty()) {
      boolean mailFailureAlreadyNotified = mNotifier.isMailFailureNotified();
      // A failure notice is raised only while the shared flag is false, and the flag is set before
      // the notice is raised.
      if (!mailFailureAlreadyNotified) {
        mNotifier.setMailFailureNotified(true);
        notifyMailFailure();
      }
    }
  }

  private void notifyMailFailure()
  {
    StringBuilder failureDetails = new StringBuilder(4096);

    Iterator<String> iterator = mEmailsToSendTo.iterator();
    failureDetails.append("Unable to deliver notifications the following addresses: ");
    while(iterator.hasNext())
    {
      String address = iterator.next();
      failureDetails.append(address);
      if(iterator.hasNext())
        failureDetails.append(",\n");
    }
    failureDetails.append("\n\n -- Undelivered notification --\n\n");
    failureDetails
        .append("Notification Subject:")
        .append(mNotification.notificationSubject())
        .append(" From server ")
        .append(ZEConfig.getCurrentServer())
        .append("\n\n");
    failureDetails
        .append("Content:\n")
        .append(mNotification.notificationText());

    Notification mailFailNotification =
        new ZESimpleNotification(
            mNotification.notificationGroup(),
            "Email notification failed",
            "Unable to send email notifications to the following addresses: " + failureDetails.toString(),
            SeverityLevel.WARNING,
            mNotification.notificationOpId(),
            new String[]{});
    // dontMail=true stores the failure notice without emailing it, so a broken mail path cannot
    // start further send attempts.
    mNotifier.notify(mailFailNotification, true);
  }

  /**
   * Uses the server's configured sender both as the From address and to look up the sending
   * account; the subject gets " From server " and the current server name appended.
   */
  public void sendEmail(String [] email) throws MessagingException, IOException, ZimbraException
  {
    EmailTransport transport = new EmailTransport(mProvisioning);
    EmailMessage message = mEmailMessageFactory.create(
        mServerConfig.getNotificationMailFrom(mProvisioning.getLocalServer()),
        email,
        mNotification.notificationText(),
        mNotification.notificationSubject() + " From server " + ZEConfig.getCurrentServer()
    );
    transport.sendMessage(
        mProvisioning.getAccountByName(
            mServerConfig.getNotificationMailFrom(mProvisioning.getLocalServer()
            )
        ),
        message
    );
  }

  public void delayRetry( int failureCounter ) throws InterruptedException
  {
    if(failureCounter == 1)
    {
      Thread.sleep(30 * 1000);
    }

    if(failureCounter == 2)
    {
      Thread.sleep(5 * 60 * 1000);
    }
  }

}
