/*
 * Turns a task sent by a mobile client into a new task item in the synced folder and answers with
 * an add response event. execute configures the injected InviteFactory through a series of
 * setters: time zones, subject, dates, priority, sensitivity, reminder, description, completion
 * state and organizer. It then calls createTask, which reads those settings, so every setter must
 * run before that call. The resulting invite is stored with setCalendarItem, the new item is
 * recorded in the sync state, and a response carrying both server and client ids is encoded. Each
 * failure path encodes a single error response and returns early.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.AddResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;

import java.util.Collections;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.GlobalInviteStatus;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.InviteFactory;
import org.openzal.zal.calendar.MapTimeZone;
import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;
import org.openzal.zal.exceptions.ZimbraException;

public class AddTaskAction implements Action {

  private final Mailbox                mMailbox;
  private final SyncStateWritable      mSyncState;
  private final TaskCommandData        mTaskCommandData;
  private final String                 mClientId;
  private final OperationContext       mOperationContext;
  private final Context                context;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final InviteFactory          mInviteFactory;
  private final UpsertTagsAction       mUpsertTagsAction;
  private final DescriptionExtractor   mDescriptionExtractor;

  @Inject
  public AddTaskAction(
      @Assisted Mailbox mailbox,
      @Assisted SyncStateWritable syncState,
      @Assisted String clientId,
      @Assisted TaskCommandData taskCommandData,
      @Assisted OperationContext operationContext,
      @Assisted Context context,
      InviteFactory inviteFactory,
      UpsertTagsAction upsertTagsAction,
      MobileLogHelperFactory mobileLogHelperFactory,
      DescriptionExtractor descriptionExtractor
  ) {
    mMailbox = mailbox;
    mSyncState = syncState;
    mTaskCommandData = taskCommandData;
    mClientId = clientId;
    mOperationContext = operationContext;
    this.context = context;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mInviteFactory = inviteFactory;
    mUpsertTagsAction = upsertTagsAction;
    mDescriptionExtractor = descriptionExtractor;
  }


  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {

    // The log helper is bound to the mailbox and operation context, so addAccountName and
    // addFolderName can resolve names from them.
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper.add("Receiving new task for ")
                   .addAccountName()
                   .addFolderName(" on list ", mSyncState.getFolderId()).info();

    // The map is built from the account's time zone, but the factory's own time zone is set to
    // UTC, matching the epoch-millisecond dates passed below.
    ICalendarTimezone   accountTimeZone = mMailbox.getAccount().getAccountTimeZone();
    MapTimeZone         tzMap           = new MapTimeZone(accountTimeZone);

    mInviteFactory.setTimezoneMap(tzMap);
    mInviteFactory.setTimezone(ICalendarTimezone.getUTC());
    // A task with no subject gets an empty string instead of an absent value.
    mInviteFactory.setSubject(mTaskCommandData.getSubject().optValue(""));

    // The due date becomes the invite's end and the start date its start; an absent date leaves
    // that bound unset.
    if (mTaskCommandData.getDueDate().hasValue()) {
      mInviteFactory.setUtcDateEnd(ZEUtils.toEpochMillis(mTaskCommandData.getDueDate().getValue()));
    }

    if (mTaskCommandData.getStartDate().hasValue()) {
      mInviteFactory.setUtcDateStart(ZEUtils.toEpochMillis(mTaskCommandData.getStartDate().getValue()));
    }

    // Defaults apply when the client omits a value: MEDIUM priority and PUBLIC sensitivity.
    if (mTaskCommandData.getImportance().hasValue()) {
      mInviteFactory.setPriority(mTaskCommandData.getImportance().getValue());
    } else {
      mInviteFactory.setPriority(Priority.MEDIUM);
    }

    if (mTaskCommandData.getSensitivity().hasValue()) {
      mInviteFactory.setSensitivity(mTaskCommandData.getSensitivity().getValue());
    } else {
      mInviteFactory.setSensitivity(Sensitivity.PUBLIC);
    }

    // A reminder time is set only when the reminder flag is present and true; an absent or false
    // flag means no reminder.
    if (mTaskCommandData.getReminderSet().hasValue() && mTaskCommandData.getReminderSet()
                                                                        .getValue()) {
      mInviteFactory.setReminderTime(ZEUtils.toEpochMillis(mTaskCommandData.getReminderTime().getValue()));
    }

    // These empty strings are the fallbacks used when the extractor yields no plain or HTML body.
    String description = "";
    String descriptionHTML = "";

    DescriptionExtractor.DescriptionContainer descriptionContainer =
        mDescriptionExtractor.extract(mTaskCommandData);

    mInviteFactory.setDescription(
        descriptionContainer.getDescription().optValue(description),
        descriptionContainer.getDescriptionHTML().optValue(descriptionHTML)
    );

    // Each add gets a fresh random UID, so two identical client adds become two distinct tasks.
    mInviteFactory.setUid(UUID.randomUUID().toString());
    mInviteFactory.setAttendeeList(Collections.emptyList());
    mInviteFactory.setFreeBusyStatus(FreeBusyStatus.Free);

    // Only a present, true completion flag marks the task 100% done with TASK_COMPLETED. The
    // completion time is set only if the client sent one. An absent or false flag gives 0% and
    // APPOINTMENT_NEED_ACTION.
    if (mTaskCommandData.getComplete().hasValue() && mTaskCommandData.getComplete().getValue()) {
      mInviteFactory.setTaskPercentageCompleted(100);
      mInviteFactory.setStatus(GlobalInviteStatus.TASK_COMPLETED);
      if (mTaskCommandData.getDateCompleted().hasValue()) {
        mInviteFactory.setUtcTaskCompletedTime(
            ZEUtils.toEpochMillis(mTaskCommandData.getDateCompleted().getValue()));
      }
    } else {
      mInviteFactory.setTaskPercentageCompleted(0);
      mInviteFactory.setStatus(GlobalInviteStatus.APPOINTMENT_NEED_ACTION);
    }

    Account    account    = mMailbox.getAccount();
    // The organizer is always the mailbox's own account; only its address and name reach the
    // factory.
    Attendee   organizer  = new Attendee(account.getName(), account.getDisplayName(),
        AttendeeInviteStatus.ACCEPTED, AttendeeType.Required
    );
    mInviteFactory.setOrganizer(organizer.getAddress(), organizer.getName());
    // The EAS 16 flag comes from the protocol version of the current request.
    mInviteFactory.setIsAtLeastEas16(this.context.getEasVersion().isAtLeast(EasVersion.EAS_160));

    Invite invite;
    // If the task cannot be built, the response carries only the client id, with no server id, and
    // a ConversionError status.
    try {
      invite = mInviteFactory.createTask(mMailbox);
    } catch (ZimbraException e) {
      mobileLogHelper.add("Unable to create task ").err(e);
      new AddResponseEvent(
          Optional.empty(),
          Optional.of(mClientId),
          Optional.of(ItemType.Tasks),
          SyncStatus.ConversionError
      )
          .encode(writer, encoder);

      return;
    }

    CalendarItemData calendarItemData;
    calendarItemData = new CalendarItemData(invite, null);

    CalendarItem item;
    try {
      // The item goes into the sync folder. Its tags are resolved from the client's categories,
      // and it is stored with an empty exception list.
      item = mMailbox.setCalendarItem(mOperationContext, mSyncState.getFolderId().getItemId(), 0,
          mUpsertTagsAction.getArrayTags(
              mMailbox,
              mOperationContext,
              mTaskCommandData
                  .getCategories()
          ), calendarItemData, Collections.emptyList(), null, 0L
      );
    } catch (ZimbraException e) {
      // A storage failure is logged and answered with InvalidSyncKey, with no server id.
      mobileLogHelper.add("Failed to add a new task for ")
                     .addAccountName()
                     .addFolderName(" on list ", mSyncState.getFolderId()).err(e);

      new AddResponseEvent(
          Optional.empty(),
          Optional.of(mClientId),
          Optional.of(ItemType.Tasks),
          SyncStatus.InvalidSyncKey
      )
          .encode(writer, encoder);

      return;
    }

    // The server id combines the sync folder id with the new item id. It is recorded with the
    // item's modified sequence and date as seen right after creation.
    ItemId serverId = mSyncState.getFolderId().subItemId(item.getId());
    mSyncState.addItem(serverId, item.getModifiedSequence(), item.getDate());

    // Returning both ids lets the client pair its temporary client id with the server id.
    new AddResponseEvent(
        Optional.of(serverId.toString()),
        Optional.of(mClientId),
        Optional.of(ItemType.Tasks),
        SyncStatus.Success
    )
        .encode(writer, encoder);
  }
}
