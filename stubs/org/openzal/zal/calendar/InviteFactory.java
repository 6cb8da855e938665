/* Stand-in for the host mail server's ZAL layer: InviteFactory, which collects the fields of an
 * appointment or task through its setters and builds the Invite for a mailbox. */
package org.openzal.zal.calendar;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;

import javax.mail.internet.MimeMessage;
import java.util.ArrayList;
import java.util.List;

public class InviteFactory
{
  private final Invite      mFields = new Invite();
  private       MapTimeZone mTimezoneMap;

  public InviteFactory()
  {
  }

  public void setTimezoneMap(MapTimeZone timezoneMap)
  {
    mTimezoneMap = timezoneMap;
  }

  /** The invite's zone; null means the local zone of the map. */
  public void setTimezone(ICalendarTimezone timezone)
  {
    mFields.mTimezone = timezone;
  }

  public void setIsAtLeastEas16(boolean isAtLeastEas16)
  {
  }

  public void setUid(String uid)
  {
    mFields.mUid = uid;
  }

  public void setSequence(int sequence)
  {
    mFields.mSequence = sequence;
  }

  public void setSubject(String subject)
  {
    mFields.mSubject = subject;
  }

  public void setLocation(String location)
  {
    mFields.mLocation = location;
  }

  public void setDescription(String description)
  {
    mFields.mDescription = description;
  }

  public void setDescriptionHtml(String descriptionHtml)
  {
    mFields.mDescriptionHtml = descriptionHtml;
  }

  public void setDescription(String description, String descriptionHtml)
  {
    setDescription(description);
    setDescriptionHtml(descriptionHtml);
  }

  public void setUtcDateStart(long utcDateStart)
  {
    mFields.mUtcStartTime = utcDateStart;
  }

  public void setUtcDateEnd(long utcDateEnd)
  {
    mFields.mUtcEndTime = utcDateEnd;
  }

  public void setUtcLastModifyTime(long utcLastModifyTime)
  {
    mFields.mUtcLastModifyTime = utcLastModifyTime;
  }

  public void setAllDayEvent(boolean allDayEvent)
  {
    mFields.mAllDayEvent = allDayEvent;
  }

  public void setRecurrenceRule(String recurrenceRule)
  {
    mFields.mRecurrenceRule = recurrenceRule;
  }

  /** Makes the invite the exception of the occurrence that starts at this time (UTC millis). */
  public void setExceptionStartTime(long exceptionStartTime)
  {
    mFields.mRecurId = new RecurrenceId(exceptionStartTime);
  }

  public void setOrganizer(String address, String name)
  {
    mFields.mOrganizer = new Attendee(address, name, AttendeeInviteStatus.ACCEPTED, AttendeeType.Required);
  }

  public void setSentByAddress(String sentBy)
  {
    mFields.mSentBy = sentBy;
  }

  public void setAttendeeList(List<Attendee> attendees)
  {
    mFields.mAttendees = attendees == null ? new ArrayList<Attendee>() : new ArrayList<Attendee>(attendees);
  }

  public void setStatus(GlobalInviteStatus status)
  {
    mFields.mStatus = status;
  }

  /** The invite becomes a cancellation of its occurrence. */
  public void setTypeCancel()
  {
    mFields.mMethod = Invite.METHOD_CANCEL;
  }

  public void setFreeBusyStatus(FreeBusyStatus freeBusyStatus)
  {
    mFields.mFreeBusy = freeBusyStatus;
  }

  public void setSensitivity(Sensitivity sensitivity)
  {
    mFields.mSensitivity = sensitivity;
  }

  public void setPriority(Priority priority)
  {
    mFields.mPriority = priority;
  }

  public void setPartStat(AttendeeInviteStatus partStat)
  {
    mFields.mPartStat = partStat;
  }

  /** Minutes before the start; null removes the alarm. */
  public void setAlarm(Integer minutesBeforeStart)
  {
    mFields.mAlarmMinutesBeforeStart = minutesBeforeStart;
  }

  /** A reminder at a fixed time (UTC millis), as tasks have. */
  public void setReminderTime(long utcReminderTime)
  {
    mFields.mUtcReminderTime = utcReminderTime;
  }

  public void setResponseRequest(Boolean responseRequest)
  {
    mFields.mResponseRequest = responseRequest;
  }

  public void setTaskPercentageCompleted(int percentage)
  {
    mFields.mTaskPercentComplete = percentage;
  }

  public void setUtcTaskCompletedTime(long utcTaskCompletedTime)
  {
    mFields.mUtcTaskCompletedTime = utcTaskCompletedTime;
  }

  public void setAttachment(MimeMessage attachment)
  {
    mFields.mAttachment = attachment;
  }

  public Invite createAppointment(Mailbox mailbox)
  {
    return create(mailbox, false);
  }

  public Invite createTask(Mailbox mailbox)
  {
    return create(mailbox, true);
  }

  /**
   * A new invite with the fields set so far (the factory keeps them for the next one). The
   * mailbox's account is the organizer when there is no organizer or it holds its address. An
   * all-day invite, or one with no zone, is in the map's local zone when there is a map.
   */
  private Invite create(Mailbox mailbox, boolean isTask)
  {
    Invite invite = mFields.newCopy();
    invite.mCalendarItem = null;
    invite.mIsTask = isTask;
    if (invite.mTimezone == null)
    {
      invite.mTimezone = mTimezoneMap != null ? mTimezoneMap.getLocalTimeZone() : ICalendarTimezone.getUTC();
    }
    if (invite.mUtcLastModifyTime == 0)
    {
      invite.mUtcLastModifyTime = System.currentTimeMillis();
    }
    Account account = mailbox.getAccount();
    invite.mCreatedByOrganizer = invite.mOrganizer == null
      || (account != null && account.hasAddress(invite.mOrganizer.getAddress()));
    return invite;
  }
}
