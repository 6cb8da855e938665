/*
 * Applies a client's change to an existing task by rebuilding its invite and saving it with
 * setCalendarItem in the task's current folder. The task is loaded and its default invite becomes
 * the base; genInvite fills the shared InviteFactory from the command data and falls back to the
 * old invite's values for fields the client left out. When the old invite has an attachment and
 * the stored MIME can be read, a new calendar MIME is built from the new invite and the old
 * message so the attachment is carried over; if that fails the task is saved without it. Tags are
 * merged from the item's existing tags and the incoming categories. A missing task yields
 * NotFound, while invite or save failures yield ConversionError.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ChangeResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;

import java.util.ArrayList;
import java.util.Collections;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedMessage;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.CalendarMime;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.GlobalInviteStatus;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.InviteFactory;
import org.openzal.zal.calendar.MapTimeZone;
import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

@SuppressWarnings("FieldCanBeLocal")
public class ChangeTaskAction implements Action
{

  private final Mailbox mMailbox;
  private final SyncStateWritable mSyncState;
  private final ItemId mItemId;
  private final TaskCommandData mTaskCommandData;
  private final OperationContext mOperationContext;
  private final InviteFactory mInviteFactory;
  private final UpsertTagsAction mUpsertTagsAction;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final DescriptionExtractor mDescriptionExtractor;
  private final Context context;

  /**
   * Guice assisted injection: mailbox, sync state, item id, command data, operation context and
   * request context come from the factory call, while the invite factory and helpers are injected.
   */
  @Inject
  public ChangeTaskAction(
    @Assisted Mailbox mailbox,
    @Assisted SyncStateWritable syncState,
    @Assisted ItemId itemId,
    @Assisted TaskCommandData taskCommandData,
    @Assisted OperationContext operationContext,
    @Assisted Context context,
    InviteFactory inviteFactory,
    UpsertTagsAction upsertTagsAction,
    MobileLogHelperFactory mobileLogHelperFactory,
    DescriptionExtractor descriptionExtractor
  )
  {
    mMailbox = mailbox;
    mSyncState = syncState;
    mItemId = itemId;
    mTaskCommandData = taskCommandData;
    mOperationContext = operationContext;
    this.context = context;
    mInviteFactory = inviteFactory;
    mUpsertTagsAction = upsertTagsAction;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mDescriptionExtractor = descriptionExtractor;
  }

  @Override
  public void execute(AsWriter writer , Encoder encoder ) throws Exception
  {
    final MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(
      mMailbox,
      mOperationContext
    );
    mobileLogHelper.add("Receiving changes on task ")
                   .add(mItemId.toString())
                   .add(" for ")
                   .addAccountName()
                   .addFolderName(
                     " on list ", mSyncState.getFolderId()
                   )
                   .info();

    Item item;
    try
    {
      item = mMailbox.getItemById(
        mOperationContext,
        mItemId.getItemId(),
        (byte) 15
      );
    }
    catch( NoSuchItemException e )
    {
      // A missing task is logged and answered with NotFound.
      mobileLogHelper.add(
        "Unable to find task ")
                     .add(mItemId.toString()).add(" for ")
                     .addAccountName()
                     .addFolderName(
                       " on list ", mSyncState.getFolderId()
                     )
                     .err();
      new ChangeResponseEvent(
        mItemId.toString(),
        Optional.of(ItemType.Tasks),
        SyncStatus.NotFound
      ).encode(writer, encoder);
      return;
    }

    // The item is fetched as a generic Item and converted here; oldInvite is the base for every
    // field genInvite does not take from the command data.
    CalendarItem calendarItem = item.toCalendarItem();
    final Invite oldInvite = calendarItem.getDefaultInviteOrNull();

    MimeMessage mimeMessage = null;
    ParsedMessage parsedMessage = null;
    // The stored MIME is read only when the item has a digest. A ZimbraException while reading it
    // is only warned about, and the task then continues without a message.
    if( item.getDigest() != null )
    {
      try
      {
        mimeMessage = calendarItem.getMimeMessage();
      }
      catch( ZimbraException ex )
      {
        mobileLogHelper.add(
          "Missing blob for task item: ")
                       .add(mItemId.toString())
                       .add(
                         " for ")
                       .addAccountName()
                       .warn();
      }
    }

    if( mimeMessage != null )
    {
      parsedMessage = new ParsedMessage(
        mimeMessage,
        mMailbox.attachmentsIndexingEnabled()
      );
    }

    Invite invite;
    try
    {
      invite = genInvite(oldInvite);
    }
    catch( ZimbraException e )
    {
      mobileLogHelper.add("Unable to create task ").err(e);
      new ChangeResponseEvent(
        mItemId.toString(),
        Optional.of(ItemType.Tasks),
        SyncStatus.ConversionError
      ).encode(writer, encoder);
      return;
    }

    // The parsed message is kept only when the old invite exists and has an attachment; otherwise
    // it is dropped here even if it was read.
    if( oldInvite == null ||
      !oldInvite.hasAttachment()
    )
    {
      parsedMessage = null;
    }

    if( parsedMessage != null )
    {
      try
      {
        // Wraps the old message in a calendar message for the new invite, so its attachment moves
        // to the updated task.
        CalendarMime calendarMime = new CalendarMime(new PlainTextParser());
        MimeMessage newMimeMessage = calendarMime.createCalendarMessage(
          invite,
          parsedMessage.getMimeMessage()
        );
        parsedMessage = new ParsedMessage(
          newMimeMessage,
          mMailbox.attachmentsIndexingEnabled()
        );
      }
      catch( Exception ex )
      {
        mobileLogHelper.add(
          "Unable to handle the attachment of the task item ")
                       .add(mItemId.toString())
                       .add(
                         " for ")
                       .addAccountName()
                       .add(
                         ", attachment could be lost")
                       .err(ex);

        // On any failure the task is still saved, just with no message, as the error log warns.
        parsedMessage = null;
      }
    }
    CalendarItemData defaultInvite = new CalendarItemData(
      invite,
      parsedMessage
    );

    Item updatedItem;
    try
    {
      // The folder stays the item's own, the tag array merges item.getTags() with the command's
      // categories, and the new invite is passed with an empty list.
      updatedItem = mMailbox.setCalendarItem(
        mOperationContext,
        item.getFolderId(),
        0,
        mUpsertTagsAction.getArrayTags(
          mMailbox,
          mOperationContext,
          item.getTags(),
          mTaskCommandData.getCategories()
        ),
        defaultInvite, new ArrayList<>(), null, 0L
      );
      // Records the change date of the saved item as the sync date.
      mSyncState.addItem(
        mItemId,
        updatedItem.getModifiedSequence(),
        updatedItem.getChangeDate()
      );
    }
    catch( final ZimbraException e )
    {
      mobileLogHelper.add(
        "Unable to modify task ")
                     .add(mItemId.toString()).add(" for ")
                     .addAccountName()
                     .addFolderName(
                       " on list ", mSyncState.getFolderId()
                     )
                     .err(e);
      // Save failures are reported as ConversionError, the same status used when the invite cannot
      // be built.
      new ChangeResponseEvent(
        mItemId.toString(),
        Optional.of(ItemType.Tasks),
        SyncStatus.ConversionError
      ).encode(writer, encoder);
    }
  }

  /**
   * Fills mInviteFactory step by step and finishes with createTask. The factory's setters keep
   * state between calls, so every setter below must run before createTask. Dates are set in UTC,
   * with a time zone map built from the account's time zone.
   */
  private Invite genInvite(Invite oldInvite) throws ZimbraException, ZxError
  {
    ICalendarTimezone accountTimeZone = mMailbox.getAccount()
                                                .getAccountTimeZone();
    MapTimeZone tzMap = new MapTimeZone(accountTimeZone);

    mInviteFactory.setTimezoneMap(tzMap);
    mInviteFactory.setTimezone(ICalendarTimezone.getUTC());

    // For an exception instance of a recurring task, the exception start time is copied from the
    // old recurrence id.
    if( oldInvite.hasRecurId() )
    {
      mInviteFactory.setExceptionStartTime(
        oldInvite.getRecurId().getExceptionStartTimeUtc()
      );
    }

    Attendee organizer = oldInvite.getOrganizer();
    // The organizer is copied only when it has a non-blank address; otherwise none is set on the
    // factory here.
    if( organizer != null &&
      !ZEUtils.isBlank(organizer.getAddress())
    )
    {
      mInviteFactory.setOrganizer(
        organizer.getAddress(),
        organizer.getName()
      );
    }

    // The sequence is always raised by one, for example an old sequence of 3 gives 4.
    mInviteFactory.setSequence(oldInvite.getSequence() + 1);

    // Start and due dates are set only when the client sent them; otherwise this method does not
    // touch them.
    if( mTaskCommandData.getStartDate().hasValue() )
    {
      mInviteFactory.setUtcDateStart(
        ZEUtils.toEpochMillis(
          mTaskCommandData.getStartDate()
                          .getValue()
        )
      );
    }

    if( mTaskCommandData.getDueDate().hasValue() )
    {
      mInviteFactory.setUtcDateEnd(
        ZEUtils.toEpochMillis(mTaskCommandData.getDueDate().getValue())
      );
    }

    // The last modify time is the server clock at the moment the invite is built.
    mInviteFactory.setUtcLastModifyTime(System.currentTimeMillis());

    String subject;
    if( mTaskCommandData.getSubject().hasValue() )
    {
      subject = mTaskCommandData.getSubject().getValue();
    }
    else
    {
      subject = oldInvite.getSubject();
    }
    mInviteFactory.setSubject(subject);
    // Location is never taken from the command data; the old invite's value is kept.
    mInviteFactory.setLocation(oldInvite.getLocation());

    DescriptionExtractor.DescriptionContainer descriptionContainer = mDescriptionExtractor.extract(
      mTaskCommandData
    );

    // optValue returns the extracted text when present, otherwise the old invite's plain and HTML
    // descriptions.
    String description = descriptionContainer.getDescription()
                                             .optValue(oldInvite.getDescription());
    String descriptionHtml = descriptionContainer.getDescriptionHTML()
                                                 .optValue(oldInvite.getDescriptionHtml());
    mInviteFactory.setDescription(description, descriptionHtml);

    Priority priority;
    if( mTaskCommandData.getImportance().hasValue() )
    {
      priority = mTaskCommandData.getImportance().getValue();
    }
    else
    {
      priority = oldInvite.getPriority();
    }
    mInviteFactory.setPriority(priority);

    // The UID is kept from the old invite.
    mInviteFactory.setUid(oldInvite.getUid());

    // A reminder is set only when ReminderSet is true and a reminder time is present; ReminderSet
    // true with no time sets nothing.
    if( mTaskCommandData.getReminderSet().hasValue() &&
        mTaskCommandData.getReminderSet().getValue() &&
        mTaskCommandData.getReminderTime().hasValue()
    )
    {
      mInviteFactory.setReminderTime(
        ZEUtils.toEpochMillis(
          mTaskCommandData.getReminderTime()
                          .getValue()
        )
      );
    }

    // Complete=true gives 100 percent and TASK_COMPLETED, plus a completed time when one was sent.
    // A missing Complete value falls to the else branch, so the task is written as 0 percent and
    // APPOINTMENT_NEED_ACTION.
    if( mTaskCommandData.getComplete().hasValue() &&
      mTaskCommandData.getComplete().getValue() )
    {
      mInviteFactory.setTaskPercentageCompleted(100);
      mInviteFactory.setStatus(GlobalInviteStatus.TASK_COMPLETED);
      if( mTaskCommandData.getDateCompleted().hasValue() )
      {
        mInviteFactory.setUtcTaskCompletedTime(
          ZEUtils.toEpochMillis(
            mTaskCommandData.getDateCompleted()
                            .getValue()
          )
        );
      }
    }
    else
    {
      mInviteFactory.setTaskPercentageCompleted(0);
      mInviteFactory.setStatus(GlobalInviteStatus.APPOINTMENT_NEED_ACTION);
    }

    // Every updated task is marked free and has its attendee list cleared.
    mInviteFactory.setFreeBusyStatus(FreeBusyStatus.Free);
    mInviteFactory.setAttendeeList(Collections.emptyList());

    if( mTaskCommandData.getSensitivity().hasValue() )
    {
      mInviteFactory.setSensitivity(
        mTaskCommandData.getSensitivity()
                        .getValue()
      );
    }
    else
    {
      mInviteFactory.setSensitivity(oldInvite.getSensitivity());
    }

    // The EAS 16 flag comes from the protocol version of the current request context.
    mInviteFactory.setIsAtLeastEas16(
      this.context.getEasVersion().isAtLeast(EasVersion.EAS_160)
    );

    // Builds the task invite from everything set on the factory above.
    return mInviteFactory.createTask(mMailbox);
  }
}
