/* Stand-in for the host mail server's ZAL layer: Invite, one version of an appointment or a task
 * (the series, one of its exceptions or a cancellation): its fields as InviteFactory set them, and
 * their iCalendar form (through biweekly) for the message a calendar item is stored with. */
package org.openzal.zal.calendar;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.ICalComponent;
import biweekly.component.VAlarm;
import biweekly.component.VEvent;
import biweekly.component.VTodo;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.CalendarUserType;
import biweekly.parameter.ParticipationStatus;
import biweekly.parameter.Related;
import biweekly.parameter.Role;
import biweekly.property.Action;
import biweekly.property.Classification;
import biweekly.property.Completed;
import biweekly.property.DateDue;
import biweekly.property.DateEnd;
import biweekly.property.DateStart;
import biweekly.property.Description;
import biweekly.property.LastModified;
import biweekly.property.Location;
import biweekly.property.Organizer;
import biweekly.property.PercentComplete;
import biweekly.property.RawProperty;
import biweekly.property.RecurrenceRule;
import biweekly.property.Sequence;
import biweekly.property.Status;
import biweekly.property.Summary;
import biweekly.property.Transparency;
import biweekly.property.Trigger;
import biweekly.property.Uid;
import biweekly.util.Duration;
import org.openzal.zal.CalendarItem;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Holds one version of an appointment or task as package-visible fields, and converts it to and
 * from iCalendar text with biweekly. fromICalendar parses every calendar object in the text,
 * taking REQUEST as the method when none is given. fromComponent reads the properties events and
 * tasks share, and events and tasks then add their own end, transparency or completion fields.
 * toICalendar writes the fields back; an alarm read from a trigger date is written as minutes
 * before the start. requestsOf and invitesOf collect invites from a message's text/calendar parts
 * and mark whether the mailbox is the organizer's; invitesOf also links each invite to its
 * calendar item. Exceptions and cancellations of the series come from that linked item, or from a
 * given message when none is linked. filterRecurrences keeps those with a recurrence id, other
 * than this invite, and splits them by isCancel. newCopy copies every field, with the attendees in
 * a new list, and keeps the calendar item.
 */
public class Invite
{
  public static final int TYPE_EXCEPTION    = 1;
  public static final int TYPE_CANCELLATION = 2;

  static final String METHOD_REQUEST = "REQUEST";
  static final String METHOD_CANCEL  = "CANCEL";

  boolean              mIsTask;
  String               mMethod = METHOD_REQUEST;
  String               mUid;
  int                  mSequence;
  String               mSubject;
  String               mLocation;
  String               mDescription;
  String               mDescriptionHtml;
  Long                 mUtcStartTime;
  Long                 mUtcEndTime;
  long                 mUtcLastModifyTime;
  boolean              mAllDayEvent;
  ICalendarTimezone    mTimezone = ICalendarTimezone.getUTC();
  String               mRecurrenceRule;
  RecurrenceId         mRecurId;
  Attendee             mOrganizer;
  String               mSentBy;
  List<Attendee>       mAttendees = new ArrayList<Attendee>();
  GlobalInviteStatus   mStatus = GlobalInviteStatus.APPOINTMENT_CONFIRMED;
  FreeBusyStatus       mFreeBusy = FreeBusyStatus.Busy;
  Sensitivity          mSensitivity = Sensitivity.PUBLIC;
  Priority             mPriority = Priority.MEDIUM;
  AttendeeInviteStatus mPartStat = AttendeeInviteStatus.NEEDS_ACTION;
  Integer              mAlarmMinutesBeforeStart;
  Long                 mUtcReminderTime;
  Boolean              mResponseRequest;
  int                  mTaskPercentComplete;
  Long                 mUtcTaskCompletedTime;
  MimeMessage          mAttachment;
  boolean              mCreatedByOrganizer = true;
  CalendarItem         mCalendarItem;

  Invite()
  {
  }

  public Invite newCopy()
  {
    Invite copy = copyFields();
    copy.mCalendarItem = mCalendarItem;
    return copy;
  }

  private Invite copyFields()
  {
    Invite copy = new Invite();
    copy.mIsTask = mIsTask;
    copy.mMethod = mMethod;
    copy.mUid = mUid;
    copy.mSequence = mSequence;
    copy.mSubject = mSubject;
    copy.mLocation = mLocation;
    copy.mDescription = mDescription;
    copy.mDescriptionHtml = mDescriptionHtml;
    copy.mUtcStartTime = mUtcStartTime;
    copy.mUtcEndTime = mUtcEndTime;
    copy.mUtcLastModifyTime = mUtcLastModifyTime;
    copy.mAllDayEvent = mAllDayEvent;
    copy.mTimezone = mTimezone;
    copy.mRecurrenceRule = mRecurrenceRule;
    copy.mRecurId = mRecurId;
    copy.mOrganizer = mOrganizer;
    copy.mSentBy = mSentBy;
    copy.mAttendees = new ArrayList<Attendee>(mAttendees);
    copy.mStatus = mStatus;
    copy.mFreeBusy = mFreeBusy;
    copy.mSensitivity = mSensitivity;
    copy.mPriority = mPriority;
    copy.mPartStat = mPartStat;
    copy.mAlarmMinutesBeforeStart = mAlarmMinutesBeforeStart;
    copy.mUtcReminderTime = mUtcReminderTime;
    copy.mResponseRequest = mResponseRequest;
    copy.mTaskPercentComplete = mTaskPercentComplete;
    copy.mUtcTaskCompletedTime = mUtcTaskCompletedTime;
    copy.mAttachment = mAttachment;
    copy.mCreatedByOrganizer = mCreatedByOrganizer;
    return copy;
  }

  /**
   * Links the invite to the calendar item that stores it (called by the mail store when the item
   * is saved); the item gives the invite its id and its sibling exceptions.
   */
  public void setCalendarItem(CalendarItem calendarItem)
  {
    mCalendarItem = calendarItem;
  }

  public boolean isTask()
  {
    return mIsTask;
  }

  public int getMailItemId()
  {
    return mCalendarItem == null ? 0 : mCalendarItem.getId();
  }

  public void setMethod(String method)
  {
    mMethod = method;
  }

  public boolean isCancel()
  {
    return METHOD_CANCEL.equalsIgnoreCase(mMethod) || mStatus == GlobalInviteStatus.APPOINTMENT_CANCELLED;
  }

  public String getUid()
  {
    return mUid;
  }

  public void setSequence(int sequence)
  {
    mSequence = sequence;
  }

  public int getSequence()
  {
    return mSequence;
  }

  public String getSubject()
  {
    return mSubject;
  }

  public String getLocation()
  {
    return mLocation;
  }

  public String getDescription()
  {
    return mDescription;
  }

  public String getDescriptionHtml()
  {
    return mDescriptionHtml;
  }

  public boolean hasStartTime()
  {
    return mUtcStartTime != null;
  }

  public boolean hasEndDate()
  {
    return mUtcEndTime != null;
  }

  public long getUtcStartTime()
  {
    return mUtcStartTime == null ? 0L : mUtcStartTime;
  }

  public long getUtcEndTime()
  {
    return mUtcEndTime == null ? getUtcStartTime() : mUtcEndTime;
  }

  public Date getStartTimeDate()
  {
    return mUtcStartTime == null ? null : new Date(mUtcStartTime);
  }

  public boolean isAllDayEvent()
  {
    return mAllDayEvent;
  }

  public ICalendarTimezone getTimezone()
  {
    return mTimezone;
  }

  public String getRecurrenceRule()
  {
    return mRecurrenceRule;
  }

  /** A series with a rule, or one occurrence (exception) of a series. */
  public boolean isRecurrent()
  {
    return (mRecurrenceRule != null && !mRecurrenceRule.isEmpty()) || mRecurId != null;
  }

  public boolean hasRecurId()
  {
    return mRecurId != null;
  }

  public RecurrenceId getRecurId()
  {
    return mRecurId;
  }

  public boolean hasOrganizer()
  {
    return mOrganizer != null;
  }

  public Attendee getOrganizer()
  {
    return mOrganizer;
  }

  public String getSentBy()
  {
    return mSentBy;
  }

  /** Whether the mailbox that holds the invite is the organizer's. */
  public boolean createdByOrganizer()
  {
    return mCreatedByOrganizer;
  }

  public List<Attendee> getAttendees()
  {
    return Collections.unmodifiableList(mAttendees);
  }

  /** Replaces the attendee at the index (a reply of the attendee changes its participation). */
  public void setAttendee(int index, Attendee attendee)
  {
    mAttendees.set(index, attendee);
  }

  public GlobalInviteStatus getStatus()
  {
    return mStatus;
  }

  public FreeBusyStatus getFreeBusy()
  {
    return mFreeBusy;
  }

  public Sensitivity getSensitivity()
  {
    return mSensitivity;
  }

  public Priority getPriority()
  {
    return mPriority;
  }

  public AttendeeInviteStatus getPartStat()
  {
    return mPartStat;
  }

  public boolean hasAlarm()
  {
    return mAlarmMinutesBeforeStart != null || (mUtcReminderTime != null && mUtcStartTime != null);
  }

  public int getAlarmMinutesBeforeStart()
  {
    if (mAlarmMinutesBeforeStart != null)
    {
      return mAlarmMinutesBeforeStart;
    }
    if (mUtcReminderTime != null && mUtcStartTime != null)
    {
      return (int) ((mUtcStartTime - mUtcReminderTime) / 60000L);
    }
    return 0;
  }

  public boolean hasResponseRequest()
  {
    return mResponseRequest != null;
  }

  public boolean getResponseRequest()
  {
    return mResponseRequest != null && mResponseRequest;
  }

  public int getTaskPercentComplete()
  {
    return mTaskPercentComplete;
  }

  public boolean hasAttachment()
  {
    return mAttachment != null;
  }

  public MimeMessage getAttachment()
  {
    return mAttachment;
  }

  /**
   * The exceptions (TYPE_EXCEPTION) or cancelled occurrences (TYPE_CANCELLATION) of this invite's
   * series, from the calendar item that stores it.
   */
  public List<Invite> getRecurrencesInvitees(int type)
  {
    List<Invite> series = mCalendarItem == null ? Collections.<Invite>emptyList() : mCalendarItem.getInvites();
    return filterRecurrences(series, type);
  }

  /**
   * As getRecurrencesInvitees(type); an invite not stored in a calendar item reads its series from
   * the text/calendar parts of the given message.
   */
  public List<Invite> getRecurrencesInvitees(int type, MimeMessage mimeMessage)
    throws IOException, MessagingException
  {
    if (mCalendarItem != null || mimeMessage == null)
    {
      return getRecurrencesInvitees(type);
    }
    List<Invite> series = new ArrayList<Invite>();
    for (String text : calendarParts(mimeMessage))
    {
      for (Invite invite : fromICalendar(text))
      {
        if (mUid == null || mUid.equals(invite.mUid))
        {
          series.add(invite);
        }
      }
    }
    return filterRecurrences(series, type);
  }

  /**
   * The invites of a message's text/calendar parts of method REQUEST, as the mailbox of an invited
   * attendee (not the organizer's) receives them.
   */
  public static List<Invite> requestsOf(MimeMessage message) throws IOException, MessagingException
  {
    List<Invite> requests = new ArrayList<Invite>();
    for (String text : calendarParts(message))
    {
      for (Invite invite : fromICalendar(text))
      {
        if (METHOD_REQUEST.equalsIgnoreCase(invite.mMethod))
        {
          invite.mCreatedByOrganizer = false;
          requests.add(invite);
        }
      }
    }
    return requests;
  }

  /**
   * The invites of a calendar item read back from the store, from the message of its blob: the
   * mailbox's own where its account is the organizer (or there is none).
   */
  public static List<Invite> invitesOf(CalendarItem item) throws IOException, MessagingException
  {
    List<Invite> invites = new ArrayList<Invite>();
    for (String text : calendarParts(item.getMimeMessage()))
    {
      for (Invite invite : fromICalendar(text))
      {
        invite.mCreatedByOrganizer = invite.mOrganizer == null || item.getMailbox().getAccount().hasAddress(invite.mOrganizer.getAddress());
        invite.mCalendarItem = item;
        invites.add(invite);
      }
    }
    return invites;
  }

  private List<Invite> filterRecurrences(List<Invite> series, int type)
  {
    List<Invite> result = new ArrayList<Invite>();
    for (Invite invite : series)
    {
      if (invite == this || !invite.hasRecurId())
      {
        continue;
      }
      if ((type == TYPE_CANCELLATION) == invite.isCancel())
      {
        result.add(invite);
      }
    }
    return result;
  }

  static List<String> calendarParts(Part part) throws IOException, MessagingException
  {
    List<String> result = new ArrayList<String>();
    if (part.isMimeType("text/calendar"))
    {
      try (InputStream in = part.getInputStream())
      {
        result.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    else if (part.isMimeType("multipart/*"))
    {
      Multipart multipart = (Multipart) part.getContent();
      for (int i = 0; i < multipart.getCount(); i++)
      {
        BodyPart bodyPart = multipart.getBodyPart(i);
        result.addAll(calendarParts(bodyPart));
      }
    }
    return result;
  }

  /** The invite as an iCalendar object (VEVENT or VTODO) under its method. */
  String toICalendar()
  {
    ICalendar ical = new ICalendar();
    ical.setMethod(mMethod);
    ICalComponent component;
    if (mIsTask)
    {
      VTodo todo = new VTodo();
      if (mUtcEndTime != null)
      {
        todo.setDateDue(new DateDue(new Date(mUtcEndTime), !mAllDayEvent));
      }
      todo.setPercentComplete(mTaskPercentComplete);
      if (mUtcTaskCompletedTime != null)
      {
        todo.setCompleted(new Date(mUtcTaskCompletedTime));
      }
      ical.addTodo(todo);
      component = todo;
    }
    else
    {
      VEvent event = new VEvent();
      if (mUtcEndTime != null)
      {
        event.setDateEnd(new DateEnd(new Date(mUtcEndTime), !mAllDayEvent));
      }
      event.setTransparency(mFreeBusy == FreeBusyStatus.Free);
      ical.addEvent(event);
      component = event;
    }
    component.setProperty(Uid.class, new Uid(mUid == null ? "" : mUid));
    component.setProperty(Sequence.class, new Sequence(mSequence));
    if (mUtcStartTime != null)
    {
      component.setProperty(DateStart.class, new DateStart(new Date(mUtcStartTime), !mAllDayEvent));
    }
    if (mUtcLastModifyTime > 0)
    {
      component.setProperty(LastModified.class, new LastModified(new Date(mUtcLastModifyTime)));
    }
    if (mSubject != null)
    {
      component.setProperty(Summary.class, new Summary(mSubject));
    }
    if (mLocation != null)
    {
      component.setProperty(Location.class, new Location(mLocation));
    }
    if (mDescription != null)
    {
      component.setProperty(Description.class, new Description(mDescription));
    }
    if (mDescriptionHtml != null)
    {
      RawProperty html = component.addExperimentalProperty("X-ALT-DESC", mDescriptionHtml);
      html.setParameter("FMTTYPE", "text/html");
    }
    if (mRecurrenceRule != null && !mRecurrenceRule.isEmpty())
    {
      component.addExperimentalProperty("RRULE", mRecurrenceRule);
    }
    if (mRecurId != null)
    {
      component.setProperty(biweekly.property.RecurrenceId.class,
        new biweekly.property.RecurrenceId(new Date(mRecurId.getExceptionStartTimeUtc()), !mAllDayEvent));
    }
    if (mOrganizer != null)
    {
      Organizer organizer = Organizer.email(mOrganizer.getAddress());
      organizer.setCommonName(mOrganizer.getName());
      if (mSentBy != null)
      {
        organizer.setSentBy("mailto:" + mSentBy);
      }
      component.setProperty(Organizer.class, organizer);
    }
    for (Attendee attendee : mAttendees)
    {
      biweekly.property.Attendee property = biweekly.property.Attendee.email(attendee.getAddress());
      property.setCommonName(attendee.getName());
      if (attendee.getStatus() != null)
      {
        property.setParticipationStatus(ParticipationStatus.get(attendee.getStatus().toICal()));
      }
      if (attendee.getType() == AttendeeType.Resource)
      {
        property.setCalendarUserType(CalendarUserType.RESOURCE);
        property.setRole(Role.NON_PARTICIPANT);
      }
      else
      {
        property.setRole(attendee.getType() == AttendeeType.Optional ? Role.OPT_PARTICIPANT : Role.REQ_PARTICIPANT);
      }
      if (attendee.getRsvp() != null)
      {
        property.setRsvp(attendee.getRsvp());
      }
      else if (mResponseRequest != null)
      {
        property.setRsvp(mResponseRequest);
      }
      component.addProperty(property);
    }
    component.setProperty(Status.class, new Status(mStatus.toICal()));
    component.setProperty(Classification.class, new Classification(mSensitivity.toICal()));
    component.setProperty(biweekly.property.Priority.class, new biweekly.property.Priority(mPriority.toICal()));
    if (hasAlarm())
    {
      Trigger trigger = new Trigger(
        Duration.builder().prior(true).minutes(getAlarmMinutesBeforeStart()).build(), Related.START);
      VAlarm alarm = VAlarm.display(trigger, mSubject == null ? "" : mSubject);
      component.addComponent(alarm);
    }
    return Biweekly.write(ical).go();
  }

  /** The invites (events and tasks) an iCalendar text holds. */
  static List<Invite> fromICalendar(String text)
  {
    List<Invite> invites = new ArrayList<Invite>();
    for (ICalendar ical : Biweekly.parse(text).all())
    {
      String method = ical.getMethod() == null ? METHOD_REQUEST : ical.getMethod().getValue();
      for (VEvent event : ical.getEvents())
      {
        Invite invite = fromComponent(event, method);
        invite.mIsTask = false;
        if (event.getDateEnd() != null)
        {
          invite.mUtcEndTime = event.getDateEnd().getValue().getTime();
        }
        Transparency transparency = event.getTransparency();
        invite.mFreeBusy = transparency != null && transparency.isTransparent() ? FreeBusyStatus.Free : FreeBusyStatus.Busy;
        invites.add(invite);
      }
      for (VTodo todo : ical.getTodos())
      {
        Invite invite = fromComponent(todo, method);
        invite.mIsTask = true;
        DateDue due = todo.getDateDue();
        if (due != null)
        {
          invite.mUtcEndTime = due.getValue().getTime();
        }
        PercentComplete percent = todo.getPercentComplete();
        invite.mTaskPercentComplete = percent == null || percent.getValue() == null ? 0 : percent.getValue();
        Completed completed = todo.getCompleted();
        if (completed != null)
        {
          invite.mUtcTaskCompletedTime = completed.getValue().getTime();
        }
        invite.mFreeBusy = FreeBusyStatus.Free;
        invites.add(invite);
      }
    }
    return invites;
  }

  private static Invite fromComponent(ICalComponent component, String method)
  {
    Invite invite = new Invite();
    invite.mMethod = method;
    Uid uid = component.getProperty(Uid.class);
    invite.mUid = uid == null ? null : uid.getValue();
    Sequence sequence = component.getProperty(Sequence.class);
    invite.mSequence = sequence == null || sequence.getValue() == null ? 0 : sequence.getValue();
    DateStart start = component.getProperty(DateStart.class);
    if (start != null)
    {
      invite.mUtcStartTime = start.getValue().getTime();
      invite.mAllDayEvent = !start.hasTime();
    }
    LastModified lastModified = component.getProperty(LastModified.class);
    if (lastModified != null)
    {
      invite.mUtcLastModifyTime = lastModified.getValue().getTime();
    }
    Summary summary = component.getProperty(Summary.class);
    invite.mSubject = summary == null ? null : summary.getValue();
    Location location = component.getProperty(Location.class);
    invite.mLocation = location == null ? null : location.getValue();
    Description description = component.getProperty(Description.class);
    invite.mDescription = description == null ? null : description.getValue();
    RawProperty html = component.getExperimentalProperty("X-ALT-DESC");
    invite.mDescriptionHtml = html == null ? null : html.getValue();
    RecurrenceRule rule = component.getProperty(RecurrenceRule.class);
    if (rule != null)
    {
      invite.mRecurrenceRule = new RecurrenceRuleScribe().writeText(rule);
    }
    biweekly.property.RecurrenceId recurrenceId = component.getProperty(biweekly.property.RecurrenceId.class);
    if (recurrenceId != null)
    {
      invite.mRecurId = new RecurrenceId(recurrenceId.getValue().getTime());
    }
    Organizer organizer = component.getProperty(Organizer.class);
    if (organizer != null)
    {
      invite.mOrganizer = new Attendee(stripMailto(organizer.getValue()),
        organizer.getCommonName(), AttendeeInviteStatus.ACCEPTED, AttendeeType.Required);
      invite.mSentBy = organizer.getSentBy() == null ? null : stripMailto(organizer.getSentBy());
    }
    for (biweekly.property.Attendee property : component.getProperties(biweekly.property.Attendee.class))
    {
      AttendeeType type = AttendeeType.Required;
      if (CalendarUserType.RESOURCE.equals(property.getCalendarUserType()) || CalendarUserType.ROOM.equals(property.getCalendarUserType()))
      {
        type = AttendeeType.Resource;
      }
      else if (Role.OPT_PARTICIPANT.equals(property.getRole()) || Role.NON_PARTICIPANT.equals(property.getRole()))
      {
        type = AttendeeType.Optional;
      }
      ParticipationStatus partStat = property.getParticipationStatus();
      invite.mAttendees.add(new Attendee(
        stripMailto(property.getValue()),
        property.getCommonName(),
        AttendeeInviteStatus.fromICal(partStat == null ? null : partStat.getValue()),
        type,
        property.getRsvp()));
      if (property.getRsvp() != null)
      {
        invite.mResponseRequest = property.getRsvp();
      }
    }
    Status status = component.getProperty(Status.class);
    if (status != null)
    {
      invite.mStatus = GlobalInviteStatus.fromICal(status.getValue());
    }
    Classification classification = component.getProperty(Classification.class);
    if (classification != null)
    {
      invite.mSensitivity = Sensitivity.fromICal(classification.getValue());
    }
    biweekly.property.Priority priority = component.getProperty(biweekly.property.Priority.class);
    if (priority != null && priority.getValue() != null)
    {
      invite.mPriority = Priority.fromICal(priority.getValue());
    }
    for (VAlarm alarm : component.getComponents(VAlarm.class))
    {
      Trigger trigger = alarm.getTrigger();
      if (trigger != null && trigger.getDuration() != null)
      {
        invite.mAlarmMinutesBeforeStart = (int) Math.abs(trigger.getDuration().toMillis() / 60000L);
      }
      else if (trigger != null && trigger.getDate() != null)
      {
        invite.mUtcReminderTime = trigger.getDate().getTime();
      }
    }
    return invite;
  }

  private static String stripMailto(String address)
  {
    if (address != null && address.regionMatches(true, 0, "mailto:", 0, 7))
    {
      return address.substring(7);
    }
    return address;
  }

  @Override
  public String toString()
  {
    return "Invite{uid=" + mUid + ", recurId=" + mRecurId + ", subject=" + mSubject + "}";
  }
}
