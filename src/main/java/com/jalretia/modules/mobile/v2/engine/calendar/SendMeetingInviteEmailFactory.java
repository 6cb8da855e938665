package com.jalretia.modules.mobile.v2.engine.calendar;

import com.google.inject.Inject;
import com.jalretia.lib.EmailTransport;
import com.jalretia.modules.mobile.v2.as.Context;

/**
 * Gives the actions of a request the mailer of meeting invitations for its device.
 */
public class SendMeetingInviteEmailFactory
{
  private final EmailTransport mEmailTransport;

  @Inject
  public SendMeetingInviteEmailFactory(EmailTransport emailTransport)
  {
    mEmailTransport = emailTransport;
  }

  public SendMeetingInviteEmail create(Context context)
  {
    return new SendMeetingInviteEmail(mEmailTransport, context);
  }
}
