package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

/**
 * DayOfWeekEncoder fixed to the email tag 557, for the recurrence of a meeting request.
 */
public class MailDayOfWeekEncoder extends DayOfWeekEncoder
{
  public static final int TAG_MAIL_DAY_OF_WEEK = 557;

  @Inject
  public MailDayOfWeekEncoder()
  {
    super(TAG_MAIL_DAY_OF_WEEK);
  }
}
