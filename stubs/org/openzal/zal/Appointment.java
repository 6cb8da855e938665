/*
 * Stand-in for the host mail server's ZAL layer: Appointment, a calendar item of the calendar;
 * its times are those of its series invite.
 */
package org.openzal.zal;

import org.openzal.zal.calendar.Invite;

public class Appointment extends CalendarItem
{
  Appointment(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public long getStartTime()
  {
    Invite invite = getDefaultInviteOrNull();
    return invite == null ? 0 : invite.getUtcStartTime();
  }

  public long getEndTime()
  {
    Invite invite = getDefaultInviteOrNull();
    return invite == null ? 0 : invite.getUtcEndTime();
  }

  public boolean isRecurring()
  {
    Invite invite = getDefaultInviteOrNull();
    return invite != null && invite.isRecurrent();
  }
}
