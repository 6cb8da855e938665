/*
 * Applies a mobile client's change to an existing calendar appointment. execute rejects data with
 * parsing errors, adjusts the organizer and attendee data, and loads the item by id. It then takes
 * the item's default invite as the old state and loads its MIME message when the item has a
 * digest. With an instance id, it builds one exception invite for that occurrence and adds it with
 * addInvite. Otherwise it regenerates the default invite plus its exceptions and rewrites the
 * whole item with setCalendarItem. When the account owns the organizer address, invite mails go to
 * attendees and to removed attendees. Response events are encoded only on failures.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ChangeResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarException;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.factories.CalendarActionHelperFactory;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.modules.mobile.v2.engine.calendar.SendMeetingInviteEmail;
import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.RecurrenceId;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * The helper is built in the constructor and bound to the same mailbox, sync state and appointment
 * data that execute uses.
 */
public class ChangeCalendarAction implements Action {

  private final Mailbox                      mMailbox;
  private final SyncStateWritable            mSyncState;
  private final ItemId                       mItemId;
  private final CalendarCommandData          mAppointmentData;
  private final OperationContext             mOperationContext;
  private final Context                      mContext;
  private final MobileLogHelperFactory       mMobileLogHelperFactory;
  private final PlainTextParser              mPlainTextParser;
  private final UpsertTagsAction             mUpsertTagsAction;
  private final Provisioning                 mProvisioning;
  private final CalendarActionHelper         mCalendarActionHelper;
  private final SendMeetingInviteEmail       mSendMeetingInviteEmail;
  /**
   * A present instance id is a compact date string naming one occurrence, and it selects the
   * single-exception branch in execute.
   */
  private final Optional<String>             mInstanceId;

  @Inject
  public ChangeCalendarAction(
      @Assisted Mailbox mailbox,
      @Assisted SyncStateWritable syncState,
      @Assisted ItemId itemId,
      @Assisted CalendarCommandData appointmentData,
      @Assisted OperationContext operationContext,
      @Assisted Context context,
      MobileLogHelperFactory mobileLogHelperFactory,
      PlainTextParser plainTextParser,
      UpsertTagsAction upsertTagsAction,
      Provisioning provisioning,
      CalendarActionHelperFactory calendarActionHelperFactory,
      @Assisted SendMeetingInviteEmail sendMeetingInviteEmail,
      @Assisted Optional<String> instanceId
  ) {
    mMailbox = mailbox;
    mSyncState = syncState;
    mItemId = itemId;
    mAppointmentData = appointmentData;
    mOperationContext = operationContext;
    mContext = context;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mPlainTextParser = plainTextParser;
    mUpsertTagsAction = upsertTagsAction;
    mProvisioning = provisioning;
    mCalendarActionHelper = calendarActionHelperFactory.create(
        mMailbox,
        mSyncState,
        mAppointmentData
    );
    mSendMeetingInviteEmail = sendMeetingInviteEmail;
    mInstanceId = instanceId;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {
    Account mailboxAccount = mMailbox.getAccount();
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper.add("Receiving changes on calendar ")
                   .add(mItemId.toString())
                   .add(" for ")
                   .addAccountName()
                   .addFolderName(" on calendar ", mSyncState.getFolderId()).info();

    // A parsing error is answered with ConversionError before the mailbox is read or written.
    if (mAppointmentData.hasParsingError()) {
      new ChangeResponseEvent(
          mItemId.toString(),
          Optional.of(ItemType.Calendar),
          SyncStatus.ConversionError
      )
          .encode(writer, encoder);

      return;
    }

    // This runs before any invite is generated, so both branches below work from the adjusted
    // appointment data.
    CalendarActionHelper.fixOrganizerAsAttendee(mProvisioning, mailboxAccount, mAppointmentData);

    CalendarItem calendarItem;
    Item         item;
    try {
      // 11 is the appointment item type
      item = mMailbox.getItemById(mOperationContext, mItemId.getItemId(), (byte) 11);
    } catch (NoSuchItemException e) {
      // An id that no longer resolves to an appointment answers NotFound.
      mobileLogHelper.add("Unable to find appointment ")
                     .add(mItemId.toString())
                     .add(" for ")
                     .addAccountName()
                     .addFolderName(" on calendar ", mSyncState.getFolderId()).err();

      new ChangeResponseEvent(
          mItemId.toString(),
          Optional.of(ItemType.Calendar),
          SyncStatus.NotFound
      )
          .encode(writer, encoder);

      return;
    }

    // oldInvite can be null. When it is, removed-attendee mails are skipped and ghosted exceptions
    // cannot be reused from it.
    calendarItem = item.toCalendarItem();
    Invite oldInvite;
    {
      Invite invite = calendarItem.getDefaultInviteOrNull();
      oldInvite = invite;
    }

    // mimeMessage stays null when the item has no digest or its blob fails to load. A failed load
    // only logs a warning, and the change still proceeds.
    MimeMessage mimeMessage = null;
    if (item.getDigest() != null) {
      try {
        mimeMessage = calendarItem.getMimeMessage();
      } catch (ZimbraException ex) {

        mobileLogHelper.add("Missing blob for calendar item: ")
            .add(mItemId.toString())
            .warn(ex);
      }
    }


      /*
      If is an exception, the exception is created and added to the item
       */
    if (mInstanceId.hasValue()) {
      /*
      We need to build an epoch date
       */
      Try<Long> millisParse =
          Try.of(
              () -> ZEUtils.toEpochMillis(ZEUtils.toZonedDateTimeFromCompact(mInstanceId
                  .get()))
          );

      final List<Invite> invites = calendarItem.getInvites();
      final List<CalendarItemData
          > exceptions = new ArrayList<>(invites.size() + 1);
      MimeMessage mm = (Objects.isNull(calendarItem.getBlob()))
          ? null : calendarItem.getMimeMessage();
      invites.forEach(invite -> exceptions.add(
          new CalendarItemData(
                  invite,
              calendarItem.getParsedMessage(
                  new PlainTextParser(),
                  mMailbox,
                  mm,
                  invite
              )
          )
      ));

      // The CalendarException wraps the whole appointment data together with the instance's start
      // time. The previous occurrence is looked up with matchingInvite only when millisParse
      // succeeded; otherwise null is passed.
      Invite newException = mCalendarActionHelper.genException(new CalendarException(
              Optional.of(mAppointmentData),
              Optional.of(ZEUtils.toZonedDateTimeFromCompact(mInstanceId.getValue())),
              Optional.of(false)
          ),
          oldInvite,
          // If the date is parsed correctly we try to fetch the previous
          // instance otherwise we don't care
          millisParse.isSuccess() ? calendarItem.matchingInvite(millisParse.getOrThrow())
              : null,
          mContext.getEasVersion(),
          mContext.getEasVersion().isAtLeast(EasVersion.EAS_160)
      );

      // Add the new created invite
      exceptions.add(
          new CalendarItemData(
                  newException,
              calendarItem.getParsedMessage(
                  new PlainTextParser(),
                  mMailbox,
                  mimeMessage,
                  newException
              )
          )
      );

      // When the account does not own the organizer's address, the invite is marked with the
      // iCalendar REPLY method before it is stored.
      if (!mMailbox.getAccount().addressMatchesAccount(
          newException.getOrganizer().getAddress())) {
        newException.setMethod("REPLY");
      }

      // Only the new exception is written here, into the calendar item's folder. This branch makes
      // no sync-state update.
      mMailbox.addInvite(mOperationContext, newException, calendarItem.getFolderId());

      // requireNonNull throws if the exception has no organizer. Mails are sent only when the
      // account owns the organizer address. Removed attendees are found by comparing the old
      // default invite with the new exception.
      if (mailboxAccount.hasAddress(Objects.requireNonNull(newException.getOrganizer()).getAddress())) {
        /*
         Send email invite to other attendees
         */
        mSendMeetingInviteEmail.sendEmailForInvite(mailboxAccount, newException);

        // send invite to removed attendees
        if (oldInvite != null) {
          List<Attendee> removedAttendeeList = attendeesNoMorePresent(
              oldInvite.getAttendees(),
              newException.getAttendees()
          );
          mSendMeetingInviteEmail.sendEmailForRemoveAttendee(
              mailboxAccount,
              newException,
              removedAttendeeList
          );
        }
      }
    } else {
      Invite newInvite = mCalendarActionHelper.genInvite(
          mAppointmentData,
          mContext,
          oldInvite
      );

      // Exceptions come from the client's list when it is non-empty. Otherwise, if Exceptions are
      // ghosted for this EAS version and an old invite exists, its exception recurrences are kept.
      // In every other case an empty list is passed.
      List<CalendarException> exceptionDataList = mAppointmentData.getExceptions();
      List<Invite>            exceptionsInviteList;
      if (!exceptionDataList.isEmpty()) {
        exceptionsInviteList = genExceptions(exceptionDataList, newInvite, calendarItem);
      } else if (mSyncState.isGhosted(SupportedSync.SupportedCalendar.Exceptions, mContext.getEasVersion())
          && oldInvite != null) {
        exceptionsInviteList = oldInvite.getRecurrencesInvitees(Invite.TYPE_EXCEPTION);
      } else {
        exceptionsInviteList = Collections.emptyList();
      }


      // Each invite is paired with a message parsed from the same mimeMessage, which may be null.
      CalendarItemData defaultInvite = new CalendarItemData(
          newInvite,
          calendarItem.getParsedMessage(mPlainTextParser, mMailbox, mimeMessage, newInvite)
      );
      List<CalendarItemData> exceptionList = new ArrayList<>(exceptionsInviteList.size());
      for (Invite exceptionInvite : exceptionsInviteList) {
        exceptionList.add(
            new CalendarItemData(
                    exceptionInvite,
                calendarItem.getParsedMessage(mPlainTextParser, mMailbox, mimeMessage,
                    exceptionInvite
                )
            )
        );
      }

      try {
        // The sequence is captured before the write so the sync-state check below can compare
        // against it.
        int previousSequence = item.getModifiedSequence();
        // The item stays in its own folder. getArrayTags receives the item's current tags, the
        // client's categories and whether Categories are ghosted.
        CalendarItem updatedItem = mMailbox.setCalendarItem(mOperationContext, item.getFolderId(),
            0, mUpsertTagsAction.getArrayTags(mMailbox, mOperationContext, item.getTags(),
                mAppointmentData.getCategories(), mSyncState
                    .isGhosted(SupportedSync.SupportedCalendar.Categories, mContext.getEasVersion())
            ), defaultInvite, exceptionList, null, 0L
        );

        mCalendarActionHelper.updateCustomMetadata(mAppointmentData, updatedItem);

        // The sync state is advanced only if its recorded sequence equals the pre-write one. For
        // example, state 42 and item 42 records the new sequence; state 40 against item 42 leaves
        // the entry unchanged.
        if (previousSequence == mSyncState.getItem(mItemId).sequence) {
          mSyncState.addItem(mItemId, updatedItem.getModifiedSequence(), updatedItem.getChangeDate());
        }
        // Unlike the exception branch, the removed-attendee mail here is built from oldInvite
        // rather than the new invite.
        if (mailboxAccount.hasAddress(Objects.requireNonNull(newInvite.getOrganizer()).getAddress())) {
          mSendMeetingInviteEmail.sendEmailForInvite(mailboxAccount, newInvite);
          if (oldInvite != null) {
            List<Attendee> removedAttendeeList = attendeesNoMorePresent(oldInvite.getAttendees(),
                newInvite.getAttendees()
            );
            mSendMeetingInviteEmail.sendEmailForRemoveAttendee(
                mailboxAccount,
                oldInvite,
                removedAttendeeList
            );
          }
        }
      } catch (ZimbraException e) {
        // A failed rewrite is logged and answered with ServerError. On success this branch writes
        // no response event.
        mobileLogHelper.add("Unable to modify calendar item ")
                       .add(mItemId.toString())
                       .add(" for ")
                       .addAccountName()
                       .addFolderName(" on calendar ", mSyncState.getFolderId()).err(e);

        new ChangeResponseEvent(
            mItemId.toString(),
            Optional.of(ItemType.Calendar),
            SyncStatus.ServerError
        )
            .encode(writer, encoder);
      }
    }
  }

  /**
   * Attendees no more present in new invite
   */
  private List<Attendee> attendeesNoMorePresent(List<Attendee> oldAttendeesList, List<Attendee> newAttendeesList) {
    // Addresses are matched by exact string equality. For example, old a,b,c against new b,d
    // returns a,c in their original order, and duplicate old entries are all kept.
    Set<String> attendees = newAttendeesList.stream()
        .map(Attendee::getAddress)
        .collect(Collectors.toSet());
    return oldAttendeesList.stream()
        .filter(a -> !attendees.contains(a.getAddress()))
        .collect(Collectors.toList());
  }

  /**
   * A null or empty input returns an empty list. Each exception's recurrence id is its own start
   * time, else its calendar data's start time, else the parent's start. That id looks up the prior
   * occurrence, which may be null, and one invite is produced per input, in order.
   */
  public List<Invite> genExceptions(
      List<CalendarException> exceptions,
      Invite parentInvite,
      CalendarItem calendarItem
  ) {
    List<Invite> exceptionInviteList;
    if (exceptions == null || exceptions.isEmpty()) {
      exceptionInviteList = Collections.emptyList();
    } else {
      exceptionInviteList = new ArrayList<>();
      for (CalendarException exceptionData : exceptions) {
        RecurrenceId currentRecurId;
        if (exceptionData.getStartTime().hasValue()) {
          currentRecurId = new RecurrenceId(ZEUtils.toEpochMillis(
              exceptionData.getStartTime().getValue()));
        }
        else if (exceptionData.getCalendarData().getValue().getStartTime().hasValue()) {
          currentRecurId = new RecurrenceId(ZEUtils.toEpochMillis(
              exceptionData.getCalendarData().getValue().getStartTime().getValue()
          ));
        } else {
          currentRecurId = new RecurrenceId(parentInvite.getStartTimeDate().getTime());
        }
        Invite currentOldInvite = calendarItem.getInvite(currentRecurId);

        exceptionInviteList.add(mCalendarActionHelper.genException(exceptionData,
            parentInvite, currentOldInvite, mContext.getEasVersion(),
            mContext.getEasVersion().isAtLeast(EasVersion.EAS_160))
        );
      }
    }
    return exceptionInviteList;
  }
}
