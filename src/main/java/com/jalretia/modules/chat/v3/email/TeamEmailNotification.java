package com.jalretia.modules.chat.v3.email;

import com.google.inject.Inject;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailMessageFactory;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Map;

import javax.activation.DataHandler;

import org.openzal.zal.Account;
import org.openzal.zal.Pair;

/**
 * Sends the team emails, such as invitations, from the account that caused them.
 */
public class TeamEmailNotification
{
  private final EmailMessageFactory mEmailMessageFactory;
  private final EmailTransport      mEmailTransport;

  @Inject
  public TeamEmailNotification(EmailMessageFactory emailMessageFactory, EmailTransport emailTransport)
  {
    mEmailMessageFactory = emailMessageFactory;
    mEmailTransport = emailTransport;
  }

  /**
   * A failure is logged and not rethrown, so a mail error never fails the request that sent it.
   */
  public void sendEmail(Email email, String subject, Account sender, String destination)
  {
    try
    {
      final Pair<String, Map<String, DataHandler>> html = email.renderHtmlEmail();
      final EmailMessage message = mEmailMessageFactory.create(
        ZEUtils.getDefaultAddress(sender),
        ZEUtils.getDefaultDisplayName(sender),
        new String[]{ destination },
        new String[]{},
        new String[]{},
        email.renderTextEmail(),
        html.getFirst(),
        subject,
        html.getSecond()
      );
      mEmailTransport.sendMessage(sender, message);
    }
    catch( Exception e )
    {
      ZELog.chat.err(ZEUtils.exceptionToString(e));
    }
  }
}
