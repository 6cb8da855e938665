/*
 * Turns parsed ActiveSync calendar command data into Invite objects for one mailbox, either as a
 * new or updated appointment (genInvite) or as an exception occurrence of a recurring series
 * (genException). Each of these builds a fresh InviteFactory whose timezone map starts from the
 * account timezone. It layers values in a fixed order (defaults, then old or parent invite values,
 * then client data), computes the attendee list last through updateAttendees, and creates the
 * appointment on the mailbox. The injected sync state decides, per field and EAS version, whether
 * an old invite's value survives an update. Static helpers strip the organizer's addresses from
 * attendee lists, and updateCustomMetadata stores location data on a stored calendar item.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.modules.mobile.v2.as.parsers.LocationData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarAttendee;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarException;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarRecurrence;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync.SupportedCalendar;
import com.jalretia.modules.mobile.v2.as.types.ActiveSyncTz;
import com.jalretia.modules.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.DescriptionExtractor.DescriptionContainer;
import com.jalretia.modules.mobile.v2.engine.calendar.CalendarRecurrenceConverter;
import com.jalretia.modules.mobile.v2.engine.calendar.ICalTz;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.utils.mime.AttachmentDataComputer;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.GlobalInviteStatus;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.InviteFactory;
import org.openzal.zal.calendar.MapTimeZone;
import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;
import org.openzal.zal.lib.Clock;

/**
 * Holds no per-call state: every generation method builds its own InviteFactory and timezone map,
 * so one helper can serve several calls on the same mailbox and sync state.
 */
public class CalendarActionHelper
{
   /**
    * Supplies the account (timezone, organizer name and addresses), creates the appointments and
    * receives custom metadata writes.
    */
   private final Mailbox                      mMailbox;
   /**
    * Queried with a SupportedCalendar field and an EAS version; when it reports the field as
    * ghosted, the old invite's value is kept on update.
    */
   private final SyncStateWritable            mSyncState;
   private final DescriptionExtractor         mDescriptionExtractor;
   /**
    * Converts a parsed ActiveSync recurrence into a recurrence rule, using the same timezone map
    * the invite factory was given.
    */
   private final CalendarRecurrenceConverter  mCalendarRecurrenceConverter;
   /**
    * Source of "now" for the last-modify time and for default iOS start times when no DtStamp was
    * sent.
    */
   private final Clock                        mClock;
   /**
    * Merges client attachment changes into a MIME message carried by the invite.
    */
   private final AttachmentDataComputer       mAttachmentDataComputer;


   /**
    * Mailbox and sync state are assisted parameters supplied by the factory caller per use; the
    * other collaborators come from the injector.
    */
   @Inject
   public CalendarActionHelper(
      @Assisted Mailbox            mailbox,
      @Assisted SyncStateWritable  syncState,
      DescriptionExtractor         descriptionExtractor,
      CalendarRecurrenceConverter  calendarRecurrenceConverter,
      Clock                        clock,
      AttachmentDataComputer       attachmentDataComputer
   ) {
      mMailbox                    = mailbox;
      mSyncState                  = syncState;
      mDescriptionExtractor       = descriptionExtractor;
      mCalendarRecurrenceConverter= calendarRecurrenceConverter;
      mClock                      = clock;
      mAttachmentDataComputer     = attachmentDataComputer;
   }

   /**
    * Resolves the global status with this precedence: explicit cancelled states give cancelled,
    * NOT_A_MEETING gives confirmed, and any other explicit value falls through to inheritance.
    * Inheritance uses the old invite's status if allowed and present, then the parent's, then
    * confirmed. Example: an explicit status other than those three, inheritance disallowed and no
    * parent yields APPOINTMENT_CONFIRMED.
    */
   private GlobalInviteStatus getMeetingStatus(
      Optional<CalendarMeetingStatus> meetingStatus,
      Invite                          oldInvite,
      boolean                         canBeInheritedFromOldInvite,
      @Nullable Invite                parentInvite)
   {
      if(meetingStatus.hasValue())
      {
         switch (meetingStatus.getValue())
         {
            case MEETING_CANCELLED:
            case MEETING_RECEIVED_AND_CANCELLED:
               return GlobalInviteStatus.APPOINTMENT_CANCELLED;
            case NOT_A_MEETING:
               return GlobalInviteStatus.APPOINTMENT_CONFIRMED;
         }
      }

      // genException always allows inheritance; genInvite allows it only when MeetingStatus is
      // ghosted for the client's EAS version.
      if (canBeInheritedFromOldInvite && oldInvite != null)
      {
         return oldInvite.getStatus();
      }

      if(parentInvite != null)
      {
         return parentInvite.getStatus();
      }

      return GlobalInviteStatus.APPOINTMENT_CONFIRMED;
   }

   /**
    * Builds one exception of a recurring series. Most fields are taken from the client's exception
    * data first, then from the previously stored exception (oldInvite), then from the parent
    * series. Changing start, end, subject, location or the all-day flag sets resetAttendeeStatus,
    * which later sends every attendee back to NEEDS_ACTION.
    */
   public Invite genException(
      CalendarException        exceptionData,
      Invite                   parentInvite,
      @Nullable  Invite        oldInvite,
      EasVersion               version,
      boolean                  isAtLeastEas16
   ) {
      Account mailboxAccount = mMailbox.getAccount();

      // A new factory per call, so nothing from a previous exception leaks into this one.
      InviteFactory inviteFactory = new InviteFactory();
      ICalendarTimezone tzAccount = mailboxAccount.getAccountTimeZone();

      MapTimeZone tzMap = new MapTimeZone(tzAccount);
      inviteFactory.setTimezoneMap(tzMap);
      ICalendarTimezone parentInviteTimeZone = parentInvite.getTimezone();
      boolean resetAttendeeStatus = false;

      // A parent timezone that converts to the null ActiveSync timezone is treated as missing and
      // replaced by the account's local timezone.
      if(new ICalTz(parentInviteTimeZone).toActiveSync().equals(ActiveSyncTz.getTimeZoneNull()))
      {
         ZELog.mobile.warn("The timezone received is empty, fallback to local timezone");
         inviteFactory.setTimezone( tzMap.getLocalTimeZone());
      }
      else
      {
         inviteFactory.setTimezone(parentInviteTimeZone);
      }

      CalendarCommandData data;
      // Without calendar data, an empty CalendarCommandData makes every later field lookup miss
      // and fall back to the old or parent invite.
      if (exceptionData.getCalendarData().hasValue())
      {
         data = exceptionData.getCalendarData().getValue();
      }
      else
      {
         // Exception based on recurrenceID only, data is all inherited
         data = new CalendarCommandData();
      }

      // The exception's own start time identifies which occurrence is overridden; a
      // client-supplied one also counts as a change for attendee status.
      if (exceptionData.getStartTime().hasValue())
      {
         final long startTime = ZEUtils.toEpochMillis((exceptionData.getStartTime().getValue()));
         inviteFactory.setExceptionStartTime(startTime);
         resetAttendeeStatus = true;
      }
      else if (oldInvite != null && oldInvite.hasRecurId())
      {
         inviteFactory.setExceptionStartTime(oldInvite.getRecurId().getExceptionStartTimeUtc()); // recurId, exception.getStartTime
      }
      else if (parentInvite.hasRecurId())
      {
         // With neither a client start time nor an old exception, the occurrence is taken from the
         // parent's recurrence id when it has one.
         inviteFactory.setExceptionStartTime(parentInvite.getRecurId().getExceptionStartTimeUtc());
      }

      // The organizer comes from the old exception first, then from the parent; if neither has
      // one, the factory gets no organizer here.
      if (oldInvite != null && oldInvite.hasOrganizer())
      {
         // force the old organizer, non-ghostable
         Attendee organizerFromOld = oldInvite.getOrganizer();
         inviteFactory.setOrganizer(Objects.requireNonNull(organizerFromOld).getAddress(), organizerFromOld.getName());
         inviteFactory.setSentByAddress(oldInvite.getSentBy());
      }
      else if (parentInvite.hasOrganizer())
      {
         Attendee organizerFromParent = parentInvite.getOrganizer();
         inviteFactory.setOrganizer(Objects.requireNonNull(organizerFromParent).getAddress(), organizerFromParent.getName());
         inviteFactory.setSentByAddress(parentInvite.getSentBy());
      }

      // An updated exception gets the old sequence plus one, so it supersedes the stored copy; a
      // brand-new exception starts at 0.
      if (oldInvite != null)
      {
         inviteFactory.setSequence(oldInvite.getSequence() + 1);
      }
      else
      {
         inviteFactory.setSequence(0);
      }

      //Start time
      if (data.getStartTime().hasValue())
      {
         // Start precedence: the data's start (a real change), then the exception's occurrence
         // start (not treated as a change), then the old invite. With none of these, no start is
         // set.
         final long startTime = ZEUtils.toEpochMillis((data.getStartTime().getValue()));
         inviteFactory.setUtcDateStart(startTime);
         resetAttendeeStatus = true;
      }
      else if (exceptionData.getStartTime().hasValue())
      {
         final long startTime = ZEUtils.toEpochMillis((exceptionData.getStartTime().getValue()));
         inviteFactory.setUtcDateStart(startTime);
      }
      else if(oldInvite != null)
      {
         inviteFactory.setUtcDateStart(oldInvite.getUtcStartTime());
      }

      //End time
      if (data.getEndTime().hasValue())
      {
         long endTime = ZEUtils.toEpochMillis((data.getEndTime().getValue()));
         inviteFactory.setUtcDateEnd(endTime);
         resetAttendeeStatus = true;
      }
      else if(oldInvite != null)
      {
         inviteFactory.setUtcDateEnd(oldInvite.getUtcEndTime());
      }

      // The client's DtStamp, when present, becomes the last-modify time; otherwise the current
      // clock time is used.
      long lastModify;
      if (data.getDtStamp().hasValue())
      {
         lastModify = ZEUtils.toEpochMillis((data.getDtStamp().getValue()));
      }
      else
      {
         lastModify = mClock.now();
      }
      inviteFactory.setUtcLastModifyTime(lastModify);

      //TODO Fix partstat in attendee
      if(oldInvite != null)
      {
         // Only an existing exception passes on its participation status; a new exception does not
         // take the parent's.
         inviteFactory.setPartStat(oldInvite.getPartStat());
      }

      if (data.getSubject().hasValue())
      {
         inviteFactory.setSubject(data.getSubject().getValue());
         resetAttendeeStatus = true;
      }
      else if(oldInvite != null )
      {
         inviteFactory.setSubject(oldInvite.getSubject());
      }
      else
      {
         inviteFactory.setSubject(parentInvite.getSubject());
      }

      if (data.getLocation().hasValue())
      {
         inviteFactory.setLocation(data.getLocation().getValue());
         resetAttendeeStatus = true;
      }
      else if(oldInvite != null)
      {
         inviteFactory.setLocation(oldInvite.getLocation());
      }
      else
      {
         inviteFactory.setLocation(parentInvite.getLocation());
      }

      DescriptionContainer descriptionContainer = mDescriptionExtractor.extract(data);
      // Plain and HTML descriptions are resolved independently: each comes from the extracted
      // client data, or else from the old exception, or else from the parent.
      String description = descriptionContainer.getDescription().optValue(oldInvite != null ? oldInvite.getDescription() : parentInvite.getDescription());
      String descriptionHTML = descriptionContainer.getDescriptionHTML().optValue(oldInvite != null ? oldInvite.getDescriptionHtml() : parentInvite.getDescriptionHtml());
      inviteFactory.setDescription(description, descriptionHTML);

      //Priority
      Priority priority = Priority.MEDIUM;
      // Priority is not read from any source; every exception gets MEDIUM.
      inviteFactory.setPriority(priority);

      // A delete flag that is present and true cancels the occurrence; absent or false resolves
      // the status through getMeetingStatus with inheritance allowed.
      if (exceptionData.getExceptionDelete().hasValue() && exceptionData.getExceptionDelete().getValue())
      {
         inviteFactory.setStatus(GlobalInviteStatus.APPOINTMENT_CANCELLED);
         inviteFactory.setTypeCancel();
      }
      else
      {
         inviteFactory.setStatus(getMeetingStatus(data.getMeetingStatus(), oldInvite, true, parentInvite));
      }

      if (data.getBusyStatus().hasValue())
      {
         inviteFactory.setFreeBusyStatus(data.getBusyStatus().getValue());
      }
      else if(oldInvite != null)
      {
         inviteFactory.setFreeBusyStatus(oldInvite.getFreeBusy());
      }
      else
      {
         inviteFactory.setFreeBusyStatus(parentInvite.getFreeBusy());
      }

      if(data.getAllDayEvent().hasValue()){
         inviteFactory.setAllDayEvent(data.getAllDayEvent().getValue());
         resetAttendeeStatus = true;
      }
      else if(oldInvite != null)
      {
         inviteFactory.setAllDayEvent(oldInvite.isAllDayEvent());
      }
      else
      {
         inviteFactory.setAllDayEvent(parentInvite.isAllDayEvent());
      }

      Optional<Sensitivity> sensParse = data.getSensitivity();
      // Unlike the other fields, sensitivity is not inherited: without a client value it is
      // PUBLIC.
      inviteFactory.setSensitivity(sensParse.hasValue() ? sensParse.getValue() : Sensitivity.PUBLIC);

      // The UID always comes from the old exception or the parent, which keeps the exception tied
      // to its series.
      String uid = oldInvite != null ? oldInvite.getUid() : parentInvite.getUid();

      inviteFactory.setUid(uid);

      // Alarms
      Optional<Integer> parsedReminder = data.getReminder();
      // A negative reminder is ignored as if absent; the fallback is the old exception's alarm
      // only, never the parent's.
      if (parsedReminder.hasValue() && parsedReminder.getValue() >= 0)
      {
         inviteFactory.setAlarm(data.getReminder().getValue());
      }
      else if (oldInvite != null && oldInvite.hasAlarm())
      {
         inviteFactory.setAlarm(oldInvite.getAlarmMinutesBeforeStart());
      }

      //TODO How to handle the recurrence in Exception?
      if(data.getRecurrence().hasValue())
      {
         // Only a recurrence present in the client data is applied; none is inherited from the old
         // exception or the parent.
         inviteFactory.setRecurrenceRule(mCalendarRecurrenceConverter.getRecurrenceRuleFrom(data.getRecurrence().getValue(), tzMap));
      }


      // Attendees are computed after every step that can set resetAttendeeStatus, so the flag is
      // final here.
      List<Attendee> attendees = updateAttendees(data, oldInvite, parentInvite, resetAttendeeStatus, version);
      inviteFactory.setAttendeeList(attendees);
      inviteFactory.setIsAtLeastEas16(isAtLeastEas16);

      return inviteFactory.createAppointment(mMailbox);
   }


   /**
    * Entry point for non-exception updates; passes no parent invite, so the parent-based fallbacks
    * in the private overload never apply.
    */
   public List<Attendee> updateAttendees(
         final CalendarCommandData  data,
         final Invite               originalInvite,
         boolean                    resetAttendeeStatus,
         EasVersion                 easVersion)
   {
      return updateAttendees(data, originalInvite, null, resetAttendeeStatus,easVersion);
   }

   /**
    * Chooses among three cases. A non-empty request with an organizer-created original rebuilds
    * the list from the request. A non-empty request with no original builds a fresh list.
    * Otherwise the original's attendees are kept when the field is ghosted, a parent is given or
    * the original was not created by the organizer. Failing that, the parent's attendees are used,
    * or else an empty list. Example: a non-empty request against an original not created by the
    * organizer falls to the last case and keeps the original's attendees.
    */
   private List<Attendee> updateAttendees(
         final CalendarCommandData  data,
         final Invite               originalInvite,
         final Invite               parent,
         boolean                    resetAttendeeStatus,
         EasVersion                 easVersion)
   {
      List<Attendee> attendees;
      List<CalendarAttendee> request = data.getAttendees();

      if(request != null && request.size() > 0 && originalInvite != null && originalInvite.createdByOrganizer())
      {
         List<Attendee> originalAttendees = originalInvite.getAttendees();
         attendees = new ArrayList<>();
         for(CalendarAttendee parsedAttendee : request)
         {
            // Requested attendees without an email are dropped from the rebuilt list.
            if(parsedAttendee.getAttendeeEmail().hasValue())
            {
               String attendeeEmail = parsedAttendee.getAttendeeEmail().getValue();
               // Old attendees are matched by exact string equality of the address; the first
               // match wins.
               Attendee oldAttendee = originalAttendees.stream().filter(it -> attendeeEmail.equals(it.getAddress()))
                  .findFirst().orElse(null);
               String attendeeName;
               // Name precedence: the client's name, then a non-empty stored name, then the email
               // itself.
               if(oldAttendee != null && oldAttendee.getName() != null && !oldAttendee.getName().isEmpty())
               {
                  attendeeName = parsedAttendee.getAttendeeName().optValue(oldAttendee.getName());
               } else
               {
                  attendeeName = parsedAttendee.getAttendeeName().optValue(parsedAttendee.getAttendeeEmail().getValue());
               }
               // When a change reset statuses, every attendee is NEEDS_ACTION; otherwise the
               // client status wins, then the stored status, then NEEDS_ACTION. Rebuilt attendees
               // are always Required.
               AttendeeInviteStatus status = AttendeeInviteStatus.NEEDS_ACTION;
               if(!resetAttendeeStatus)
               {
                  if(parsedAttendee.getAttendeeStatus().hasValue())
                  {
                     status = parsedAttendee.getAttendeeStatus().getValue();
                  } else if(oldAttendee != null)
                  {
                     status = oldAttendee.getStatus();
                  }
               }
               Attendee attendee = new Attendee(parsedAttendee.getAttendeeEmail().getValue(),
                  attendeeName,
                  status,
                  AttendeeType.Required);
               attendees.add(attendee);
            }
         }
      }
      else if(request != null && request.size() > 0 && originalInvite == null)
      {
         attendees = new ArrayList<>();
         for (final CalendarAttendee parsedAttendee : request)
         {
            final String parsedAttendeeEmail = parsedAttendee.getAttendeeEmail().getValue();
            // The organizer named in the command data is not added as an attendee of a new invite.
            if (parsedAttendeeEmail.equals(data.getOrganizerEmail().optValue("")))
            {
               // skip organizer
               continue;
            }

            // New attendees take client values with defaults: email as name, NEEDS_ACTION,
            // Required, plus the command's raw response-request value.
            final Attendee responseAttendee = new Attendee(
               parsedAttendeeEmail,
               parsedAttendee.getAttendeeName().optValue(parsedAttendeeEmail),
               parsedAttendee.getAttendeeStatus().optValue(AttendeeInviteStatus.NEEDS_ACTION),
               parsedAttendee.getAttendeeType().optValue(AttendeeType.Required),
               data.getResponseRequest().rawGetValue()
            );

            attendees.add(responseAttendee);
         }
      }
      else
      {
         // Ghosted attendees, exceptions (parent given) and invites this account did not organize
         // all keep the stored list unchanged.
         if(originalInvite != null && (mSyncState.isGhosted(SupportedCalendar.Attendees, easVersion) || parent != null || !originalInvite.createdByOrganizer()))
         {
            attendees = originalInvite.getAttendees();
         }
         else if(parent != null)
         {
            attendees = parent.getAttendees();
         }
         else
         {
            attendees = Collections.emptyList();
         }
      }
      return attendees;
   }


   /**
    * Builds a new invite (oldInvite null) or a replacement for an existing one. The order is:
    * timezone, blank defaults, platform-specific default times, an overlay of old values for
    * ghosted fields, client overrides, and finally attendees. Later steps overwrite earlier ones,
    * so moving a block changes which source wins.
    */
   public Invite genInvite
   (
      CalendarCommandData data,
      Context             context,
      @Nullable Invite    oldInvite
   )
   {
      Account mailboxAccount = mMailbox.getAccount();

      InviteFactory inviteFactory = new InviteFactory();
      ICalendarTimezone tzAccount = mailboxAccount.getAccountTimeZone();
      MapTimeZone tzMap = new MapTimeZone(tzAccount);
      inviteFactory.setTimezoneMap(tzMap);

      ICalendarTimezone timezone;
      Optional<String>  parsedTimezone = data.getTimezone();
      EasVersion        version = context.getEasVersion();

      // The old timezone is kept when the client sent none or sent one whose standard offset
      // equals the old one. Example: a client timezone with a different ID but the same standard
      // offset as the stored one leaves the stored timezone in place.
      if(oldInvite != null && (!parsedTimezone.hasValue() || (parsedTimezone.hasValue() && new ActiveSyncTz(parsedTimezone.getValue()).toICal().getStandardOffset() == oldInvite.getTimezone().getStandardOffset() )))
      {
         /*
         * If the old invite is in different timezone but is the same of the new invite timezone, we keep the old invite
         * timezone
         */
         timezone = oldInvite.getTimezone();
         inviteFactory.setTimezone(timezone);

      }
      else if (parsedTimezone.hasValue())
      {
         // The client timezone is registered in the map, and the factory receives the map's entry
         // for that ID, the same map the recurrence converter later uses.
         timezone = new ActiveSyncTz(parsedTimezone.getValue()).toICal();
         tzMap.add(timezone);
         inviteFactory.setTimezone(tzMap.getTimeZone(timezone.getID()));
      }
      else
      {
         //Timezone not set so we have to set it
         final Optional<Boolean> isAllDay = data.getAllDayEvent();

         // With no timezone at all, an all-day flag that is present and true selects UTC; anything
         // else selects the account's local timezone.
         if(isAllDay.hasValue() && isAllDay.get())
         {
            timezone = ICalendarTimezone.getUTC();
         }
         else
         {
            //For all day events the new timezone is always the utc one, otherwise the account's one
            timezone = tzMap.getLocalTimeZone();
         }
         inviteFactory.setTimezone(timezone);
      }

      // Whichever timezone was chosen, one that converts to the null ActiveSync timezone is
      // replaced by the local timezone.
      if (new ICalTz(timezone).toActiveSync().equals(ActiveSyncTz.getTimeZoneNull()))
      {
         ZELog.mobile.warn("The timezone received is empty, fallback to local timezone");
         inviteFactory.setTimezone( tzMap.getLocalTimeZone());
      }

      boolean resetAttendeeStatus = false;

      // A random UID for new invites; for updates it is replaced by the old UID, and any client
      // UID later overrides both.
      inviteFactory.setUid(UUID.randomUUID().toString());
      inviteFactory.setOrganizer(mailboxAccount.getName(), mailboxAccount.getDisplayName());

      inviteFactory.setUtcLastModifyTime(mClock.now());

      // Blank defaults give a new invite defined values for fields the client omits; for updates,
      // only ghosted fields are refilled from the old invite.
      inviteFactory.setSubject("");
      inviteFactory.setLocation("");


      inviteFactory.setAllDayEvent(false);

      inviteFactory.setDescription("", "");
      inviteFactory.setSensitivity(Sensitivity.PUBLIC);

      inviteFactory.setFreeBusyStatus(FreeBusyStatus.Free);

      // iOS clients get a 30-minute default slot starting at DtStamp (or now); others get start
      // and end of 0. Example: DtStamp 10:00 gives 10:00 to 10:30.
      if (context.isiOS())
      {
         if (data.getDtStamp().hasValue())
         {
            inviteFactory.setUtcDateStart(ZEUtils.toEpochMillis(data.getDtStamp().getValue()));
            inviteFactory.setUtcDateEnd(ZEUtils.toEpochMillis(data.getDtStamp().getValue().plusMinutes(30)));
         }
         else
         {
            final long now = mClock.now();
            inviteFactory.setUtcDateStart(now);
            inviteFactory.setUtcDateEnd(now + TimeUnit.MINUTES.toMillis(30));
         }
      }
      else {
         inviteFactory.setUtcDateStart(0);
         inviteFactory.setUtcDateEnd(0);
      }

      // For updates, the old invite supplies the identity (recurrence id, organizer, sequence,
      // UID), plus any field the sync state marks as ghosted for this version.
      if(oldInvite != null)
      {
         if (oldInvite.hasRecurId())
         {
            inviteFactory.setExceptionStartTime(oldInvite.getRecurId().getExceptionStartTimeUtc()); // recurId, exception.getStartTime
         }

         //update the organizer, invariant
         if(oldInvite.hasOrganizer() && oldInvite.getOrganizer() != null)
         {
            Attendee oldOrganizer = oldInvite.getOrganizer();
            inviteFactory.setOrganizer(oldOrganizer.getAddress(), oldOrganizer.getName());
            inviteFactory.setSentByAddress(oldInvite.getSentBy());
         }
         else if(oldInvite.createdByOrganizer())
         {
            inviteFactory.setOrganizer(mailboxAccount.getName(), mailboxAccount.getDisplayName());
            inviteFactory.setSentByAddress(oldInvite.getSentBy());
         }

         //TODO It is normal that for update we don't increment the sequence?
         inviteFactory.setSequence(oldInvite.getSequence());

         //TODO Fix partstat in attendee
         inviteFactory.setPartStat(oldInvite.getPartStat());

         // Fields not ghosted stay at the blank defaults above unless the client sends them below.
         if(mSyncState.isGhosted(SupportedCalendar.BusyStatus, version)) {
            inviteFactory.setFreeBusyStatus(oldInvite.getFreeBusy());
         }

         if(mSyncState.isGhosted(SupportedCalendar.Subject, version))
         {
            inviteFactory.setSubject(oldInvite.getSubject());
         }
         if(mSyncState.isGhosted(SupportedCalendar.Location, version))
         {
            inviteFactory.setLocation(oldInvite.getLocation());
         }
         if(mSyncState.isGhosted(SupportedCalendar.UID, version))
         {
            inviteFactory.setUid(oldInvite.getUid());
         } else //this has to be in any case.
         {
            inviteFactory.setUid(oldInvite.getUid());
         }

         if(mSyncState.isGhosted(SupportedCalendar.Reminder, version)){
            if(oldInvite.hasAlarm())
            {
               inviteFactory.setAlarm(oldInvite.getAlarmMinutesBeforeStart());
            }
         }

         if(mSyncState.isGhosted(SupportedCalendar.Recurrence, version) ){
            if( oldInvite.isRecurrent())
            {
               inviteFactory.setRecurrenceRule(oldInvite.getRecurrenceRule());
            }
         }

         if(mSyncState.isGhosted(SupportedCalendar.ResponseRequested, version) ){
            if( oldInvite.hasResponseRequest())
            {
               inviteFactory.setResponseRequest(oldInvite.getResponseRequest());
            }
         }


         if(mSyncState.isGhosted(SupportedCalendar.AllDayEvent, version)){
            inviteFactory.setAllDayEvent(oldInvite.isAllDayEvent());
         }

         if(mSyncState.isGhosted(SupportedCalendar.StartTime, version) )
         {
            if( oldInvite.hasStartTime())
            {
               inviteFactory.setUtcDateStart(oldInvite.getUtcStartTime());
            }
         }

         if(mSyncState.isGhosted(SupportedCalendar.EndTime, version))
         {
            if( oldInvite.hasEndDate())
            {
               inviteFactory.setUtcDateEnd(oldInvite.getUtcEndTime());
            }
         }

         // Description and attachment are always carried over, ghosted or not; client description
         // parts may overwrite them below.
         inviteFactory.setDescription(oldInvite.getDescription(), oldInvite.getDescriptionHtml());
         inviteFactory.setAttachment(oldInvite.getAttachment());
         //TODO what about <[Flags]>?

      }

      // When the acting account is not the mailbox owner, that account's name is recorded as
      // sent-by.
      if ( !mailboxAccount.equals(context.getAccount()) )
      {
         inviteFactory.setSentByAddress(context.getAccount().getName());
      }



      DescriptionContainer descriptionContainer = mDescriptionExtractor.extract(data);

      // Plain and HTML descriptions are overwritten independently, each only when the client
      // supplied it.
      if(descriptionContainer.getDescription().hasValue())
      {
         inviteFactory.setDescription(descriptionContainer.getDescription().getValue());
      }

      if(descriptionContainer.getDescriptionHTML().hasValue())
      {
         inviteFactory.setDescriptionHtml(descriptionContainer.getDescriptionHTML().getValue());
      }

      //TODO What about priority?
      Priority priority = Priority.MEDIUM;
      inviteFactory.setPriority(priority);

      //Update Status
      GlobalInviteStatus inviteStatus = getMeetingStatus(data.getMeetingStatus(), oldInvite,
         mSyncState.isGhosted(SupportedCalendar.MeetingStatus,version), null);
      inviteFactory.setStatus(inviteStatus);

      // A client organizer address owned by this mailbox's account becomes the organizer with the
      // client's name. Any other address is recorded only as sent-by, replacing earlier sent-by
      // values.
      if (data.getOrganizerEmail().hasValue())
      {
         String organizerEmail = data.getOrganizerEmail().getValue();
         if(mailboxAccount.hasAddress(organizerEmail))
         {
            //use the organizerName in the new invite from data
            inviteFactory.setOrganizer(organizerEmail, data.getOrganizerName().orElse(null));
         }
         else
         {
            inviteFactory.setSentByAddress(organizerEmail);
         }
      }

      if(data.getDtStamp().hasValue())
      {
         inviteFactory.setUtcLastModifyTime(ZEUtils.toEpochMillis(data.getDtStamp().getValue()));
      }

      if (data.getSubject().hasValue())
      {
         inviteFactory.setSubject(data.getSubject().getValue());
      }

      // Structured location data takes precedence over the plain location string; either one
      // resets attendee status.
      if (data.getLocationData().hasValue())
      {
         inviteFactory.setLocation(data.getLocationData().getValue().toLocationString());
         resetAttendeeStatus = true;
      }
      else if (data.getLocation().hasValue())
      {
         inviteFactory.setLocation(data.getLocation().getValue());
         resetAttendeeStatus = true;
      }

      if (context.isiOS() && Objects.isNull(oldInvite))
      {
         if (data.getDtStamp().hasValue())
         {
            inviteFactory.setUtcDateStart(ZEUtils.toEpochMillis(data.getDtStamp().getValue()));
            inviteFactory.setUtcDateEnd(ZEUtils.toEpochMillis(data.getDtStamp().getValue().plusMinutes(30)));
         }
      }
      // Explicit client times override every earlier default, ghosted value and iOS slot, and
      // reset attendee status.
      if (data.getStartTime().hasValue())
      {
         inviteFactory.setUtcDateStart(ZEUtils.toEpochMillis(data.getStartTime().getValue()));
         resetAttendeeStatus = true;
      }
      if (data.getEndTime().hasValue())
      {
         inviteFactory.setUtcDateEnd(ZEUtils.toEpochMillis(data.getEndTime().getValue()));
         resetAttendeeStatus = true;
      }


      if (data.getBusyStatus().hasValue())
      {
         inviteFactory.setFreeBusyStatus(data.getBusyStatus().getValue());
      }

      if (data.getAllDayEvent().hasValue())
      {
         inviteFactory.setAllDayEvent(data.getAllDayEvent().getValue());
      }

      if (data.getUid().hasValue())
      {
         inviteFactory.setUid(data.getUid().getValue());
      }

      if (data.getSensitivity().hasValue())
      {
         inviteFactory.setSensitivity(data.getSensitivity().getValue());
      }

      // Negative reminder values are ignored and leave any alarm restored from the old invite.
      if(data.getReminder().hasValue() && data.getReminder().getValue() >= 0)
      {
         inviteFactory.setAlarm(data.getReminder().getValue());
      }

      if(data.getRecurrence().hasValue())
      {
         CalendarRecurrence parsedRecurrence = data.getRecurrence().getValue();

         // An empty recurrence clears the rule; any recurrence value, empty or not, resets
         // attendee status.
         if(parsedRecurrence.isEmpty())
         {
            //Remove the recurrence
            //TODO Remove or not the exceptions as well?
            inviteFactory.setRecurrenceRule(null);
         }
         else
         {
            inviteFactory.setRecurrenceRule(mCalendarRecurrenceConverter.getRecurrenceRuleFrom(parsedRecurrence, tzMap));
         }
         resetAttendeeStatus = true;

      }

      if(data.getResponseRequest().hasValue())
      {
         inviteFactory.setResponseRequest(data.getResponseRequest().getValue());
         resetAttendeeStatus = true;
      }

      if(data.getAttachmentDataList().hasValue())
      {
         try
         {
            // Attachment changes are applied to the old invite's MIME attachment when it has one,
            // otherwise to a new empty message.
            MimeMessage mail = oldInvite != null && oldInvite.hasAttachment() ? oldInvite.getAttachment() : new MimeMessage(  Session.getDefaultInstance(new Properties()));
            //TODO We can set resetFlag?
            Pair<Integer, MimeMessage> result =
               mAttachmentDataComputer.compute(context, mail, data.getAttachmentDataList().getValue());
            // The computed message is used, and statuses reset, only when the first element of the
            // returned pair is positive.
            if(result.getFirst() > 0)
            {
               inviteFactory.setAttachment(result.getSecond());
               resetAttendeeStatus = true;
            }
         }
         catch (Exception e)
         {
            //In case of error we continue with the rest
            ZELog.mobile.warn(ZEUtils.exceptionToString(e));
         }
      }

      //TODO from attendee handle the editor
      List<Attendee> attendees = updateAttendees(data, oldInvite, resetAttendeeStatus, version);
      // Attendees are resolved through the public overload (no parent) only after all steps that
      // can set resetAttendeeStatus.
      inviteFactory.setAttendeeList(attendees);
      // The EAS 16 flag is derived from the context's protocol version, not from a caller
      // argument.
      inviteFactory.setIsAtLeastEas16(context.getEasVersion().isAtLeast(EasVersion.EAS_160));

      Invite apt = inviteFactory.createAppointment(mMailbox);
      // The sequence is bumped after creation, only for organizer-created invites. Example: old
      // sequence 3 is copied to the factory, and the returned invite carries 4.
      if(apt.createdByOrganizer())
      {
         apt.setSequence(apt.getSequence() + 1);
      }


      return apt;
   }

   /**
    * Loads the item's custom metadata section under a fixed name, or starts an empty one. It
    * stores a LocationData string taken from structured data or parsed from the plain location,
    * then writes the section back. An existing non-empty section is written even when no location
    * was sent.
    */
   public void updateCustomMetadata(CalendarCommandData data, CalendarItem calendarItem){

      Item.CustomMetadata customMetadata = calendarItem.getCustomData("ZxMobile");

      if(customMetadata == null)
      {
         customMetadata = new Item.CustomMetadata("ZxMobile");
      }

      //Updating the location data
      if(data.getLocationData().hasValue())
      {
         customMetadata.put("LocationData",data.getLocationData().getValue().toString() );
      }
      else if(data.getLocation().hasValue())
      {
         LocationData locationData = LocationData.fromLocationString(data.getLocation().getValue());
         customMetadata.put("LocationData", locationData.toString());
      }

      //if there are custom data to update, send the request
      if(customMetadata.size() > 0)
      {
         // Writing is skipped only when the section is empty, avoiding a mailbox call with nothing
         // to store.
         mMailbox.setCustomData(mMailbox.newOperationContext(), calendarItem.getId(), (byte) 11, customMetadata);
      }

   }

   /**
    * Removes attendees whose address is among the organizer's addresses, domain aliases included;
    * attendees with a null address are removed too. Null or empty input yields an empty list,
    * although the alias lookup still runs first.
    */
   public static List<Attendee> getAttendeesWithoutOrganizer( Provisioning provisioning, Account organizer, List<Attendee> attendees)
   {
      Collection<String> organizerAliases = organizer.getAllAddressesIncludeDomainAliases(provisioning);
      if( attendees == null || attendees.isEmpty() )
      {
         return Collections.emptyList();
      }
      return attendees.stream()
         .filter( calendarAttendee -> {
            String attendeeEmail = calendarAttendee.getAddress();
            return attendeeEmail != null && !organizerAliases.contains(attendeeEmail);
         }).collect(Collectors.toList())
         ;
   }

   /**
    * Same filtering for parsed attendees: entries without an email, or whose email is one of the
    * organizer's addresses or aliases, are dropped.
    */
   public static List<CalendarAttendee> getCalendarAttendeesWithoutOrganizer( Provisioning provisioning, Account organizer, List<CalendarAttendee> attendees)
   {
      Collection<String> organizerAliases = organizer.getAllAddressesIncludeDomainAliases(provisioning);
      if( attendees == null || attendees.isEmpty() )
      {
         return Collections.emptyList();
      }
      return attendees.stream()
         .filter( calendarAttendee -> {
            Optional<String> attendeeEmail = calendarAttendee.getAttendeeEmail();
            return attendeeEmail.hasValue() && !organizerAliases.contains(attendeeEmail.getValue());
         })
         .collect(Collectors.toList())
         ;
   }

   /**
    * Replaces the command data's attendee list in place. Example: organizer address a@x plus
    * attendee b@y leaves only b@y.
    */
   public static void fixOrganizerAsAttendee( Provisioning provisioning, Account organizer, CalendarCommandData calendarCommandData)
   {
      calendarCommandData.setAttendees(
         CalendarActionHelper.getCalendarAttendeesWithoutOrganizer(provisioning,organizer,calendarCommandData.getAttendees()));
   }
}
