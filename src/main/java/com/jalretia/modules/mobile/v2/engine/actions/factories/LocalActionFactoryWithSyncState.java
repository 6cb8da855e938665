/*
 * Builds the actions of one collection of a Sync against the device's own mailbox, around one
 * SyncStateWritable and one OperationContext made for the request's account. Server-to-device
 * actions pull changes from a lazily built ItemProvider and encode them within a window size that
 * comes from the WindowSizeCounter. Device-to-server commands are either handed, with the shared
 * state, to the Change and Add action classes, or applied inline and recorded in the state. The
 * encode actions report the old or the new key, and the write action persists the state through
 * SyncStateStoreWriter, so state changes made after it runs are not stored.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.AddResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionSyncEvent;
import com.jalretia.modules.mobile.v2.as.events.DeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.DeleteResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.ContactFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.MoreAvailableEvent;
import com.jalretia.modules.mobile.v2.as.events.SoftDeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarException;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.actions.AddTaskAction;
import com.jalretia.modules.mobile.v2.engine.actions.CalendarActionHelper;
import com.jalretia.modules.mobile.v2.engine.actions.ChangeCalendarAction;
import com.jalretia.modules.mobile.v2.engine.actions.ChangeContactAction;
import com.jalretia.modules.mobile.v2.engine.actions.ChangeEmailAction;
import com.jalretia.modules.mobile.v2.engine.actions.ChangeTaskAction;
import com.jalretia.modules.mobile.v2.engine.actions.EmailHelperAction;
import com.jalretia.modules.mobile.v2.engine.actions.EmptyAction;
import com.jalretia.modules.mobile.v2.engine.actions.PointOfFailureAction;
import com.jalretia.modules.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MergeContactData;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.modules.mobile.v2.engine.calendar.SendMeetingInviteEmailFactory;
import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProvider;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.utils.ContactDataFixer;
import com.jalretia.modules.mobile.v2.engine.utils.ItemTypes;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.Contact;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.Provisioning;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.InviteFactory;

/**
 * The actions of one collection of a Sync on the device's own mailbox. They all share one
 * writable sync state: sending the server's changes and applying the device's commands record the
 * items in it, and the write action keeps it under its new key.
 */
public class LocalActionFactoryWithSyncState implements ActionFactoryWithSyncState
{
  /**
   * Folder that items are moved to when the device asks for deletes as moves; an item already in
   * this folder is deleted instead.
   */
  private static final int  TRASH_FOLDER_ID = 3;
  /**
   * Type argument given to every item lookup in this class, whatever the collection holds.
   */
  private static final byte ANY_TYPE        = -1;

  private final Context                       mContext;
  private final SyncStateWritable             mSyncState;
  private final Mailbox                       mMailbox;
  private final WindowSizeCounter             mWindowSizeCounter;
  private final OperationContext              mOperationContext;
  private final DeviceId                      mDeviceId;
  private final SyncStateStoreWriter          mSyncStateStoreWriter;
  private final ItemProviderFactory           mItemProviderFactory;
  private final ItemInformationExtractor      mItemInformationExtractor;
  private final MobileLogHelperFactory        mMobileLogHelperFactory;
  private final UpsertTagsAction              mUpsertTagsAction;
  private final DescriptionExtractor          mDescriptionExtractor;
  private final ContactDataFixer              mContactDataFixer;
  private final MergeContactData              mMergeContactData;
  private final PlainTextParser               mPlainTextParser;
  private final Provisioning                  mProvisioning;
  private final CalendarActionHelperFactory   mCalendarActionHelperFactory;
  private final SendMeetingInviteEmailFactory mSendMeetingInviteEmailFactory;
  private final EmailHelperAction             mEmailHelperAction;
  /**
   * Built on first use by itemProvider() and set back to null by the clear-pending action, so the
   * next use builds a fresh one.
   */
  private       ItemProvider                  mItemProvider;
  /**
   * Upper bound on the changed and new items one sync action sends; it starts from the counter
   * with 25 passed in, and the notifier action replaces it.
   */
  private       int                           mWindowSize;

  public LocalActionFactoryWithSyncState(
    Context context,
    SyncStateWritable syncState,
    Mailbox mailbox,
    WindowSizeCounter windowSizeCounter,
    SyncStateStoreWriter syncStateStoreWriter,
    ItemProviderFactory itemProviderFactory,
    ItemInformationExtractor itemInformationExtractor,
    MobileLogHelperFactory mobileLogHelperFactory,
    UpsertTagsAction upsertTagsAction,
    DescriptionExtractor descriptionExtractor,
    ContactDataFixer contactDataFixer,
    MergeContactData mergeContactData,
    PlainTextParser plainTextParser,
    Provisioning provisioning,
    CalendarActionHelperFactory calendarActionHelperFactory,
    SendMeetingInviteEmailFactory sendMeetingInviteEmailFactory,
    EmailHelperAction emailHelperAction
  )
  {
    mContext = context;
    mSyncState = syncState;
    mMailbox = mailbox;
    mWindowSizeCounter = windowSizeCounter;
    // Mailbox calls made here, and by the action classes given this context, run under this single
    // context for the request's account.
    mOperationContext = new OperationContext(context.getAccount());
    mDeviceId = new DeviceId(context.getDeviceId());
    mSyncStateStoreWriter = syncStateStoreWriter;
    mItemProviderFactory = itemProviderFactory;
    mItemInformationExtractor = itemInformationExtractor;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mUpsertTagsAction = upsertTagsAction;
    mDescriptionExtractor = descriptionExtractor;
    mContactDataFixer = contactDataFixer;
    mMergeContactData = mergeContactData;
    mPlainTextParser = plainTextParser;
    mProvisioning = provisioning;
    mCalendarActionHelperFactory = calendarActionHelperFactory;
    mSendMeetingInviteEmailFactory = sendMeetingInviteEmailFactory;
    mEmailHelperAction = emailHelperAction;
    mWindowSize = windowSizeCounter.getWindowSize(25);
  }

  private String collectionId()
  {
    // The folder's ItemId, as text, is the collection id the encode actions send back.
    return mSyncState.getFolderId().toString();
  }

  private ItemType classType()
  {
    try
    {
      // A folder type that the mapping rejects with a RuntimeException falls back to Email rather
      // than failing the encode.
      return ItemTypes.getFolderClassType(mSyncState.getFolderType());
    }
    catch (RuntimeException e)
    {
      return ItemType.Email;
    }
  }

  /**
   * synchronized so that two threads calling at once build only one provider.
   */
  private synchronized ItemProvider itemProvider()
  {
    if (mItemProvider == null)
    {
      mItemProvider = mItemProviderFactory.createItemProvider(mMailbox, mOperationContext, mSyncState, mContext);
    }
    return mItemProvider;
  }

  @Override
  public Action StoreRemoteInformation()
  {
    // the device's own mailbox needs nothing kept between the actions
    return new EmptyAction();
  }

  @Override
  public Action ClearRemoteInformation()
  {
    // StoreRemoteInformation kept nothing, so there is nothing to clear.
    return new EmptyAction();
  }

  @Override
  public Action createEncodeOldSyncStateAction()
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        // When the state has an original key, that key is reported; otherwise the current key is
        // used.
        String key = mSyncState.hasOriginal() ? mSyncState.originalKey().toString() : mSyncState.key().toString();
        new CollectionSyncEvent(key, collectionId(), SyncStatus.Success, classType()).encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "EncodeOldSyncStateAction";
      }
    };
  }

  @Override
  public Action createEncodeUpdatedSyncStateAction()
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        // Reports the current key of the shared state, the one the write action persists.
        new CollectionSyncEvent(mSyncState.key().toString(), collectionId(), SyncStatus.Success, classType())
          .encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "EncodeUpdatedSyncStateAction";
      }
    };
  }

  @Override
  public Action createWriteSyncStateAction()
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        // Persists the shared state under this device's id; changes recorded by actions that run
        // after this one are not part of this write.
        mSyncStateStoreWriter.writeSyncState(mMailbox, mDeviceId, mSyncState);
      }

      @Override
      public String toString()
      {
        return "WriteSyncStateAction";
      }
    };
  }

  @Override
  public Action createWindowSizeCounterNotifier(final int windowSize)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder)
      {
        // Affects only sync actions executed later on this factory; the counter derives the value
        // from the size the device requested.
        mWindowSize = mWindowSizeCounter.getWindowSize(windowSize);
      }

      @Override
      public String toString()
      {
        return "WindowSizeCounterNotifier { " + windowSize + " }";
      }
    };
  }

  /**
   * Sends the deletions, then the changes, then the new items, newest first, as far as the window
   * allows; MoreAvailable tells the device to ask again for the rest.
   */
  @Override
  public Action createCollectionSyncAction()
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        // Uses the same provider the changes probe consulted, unless the clear action dropped it
        // in between.
        ItemProvider provider = itemProvider();
        int sent = 0;
        boolean more = false;

        // Deletions and soft deletions are all sent without counting toward the window, and each
        // one is removed from the sync state.
        for (Iterator<ItemInfo> iterator = provider.deletedItemsIterator(); iterator.hasNext(); )
        {
          // Item ids are scoped under this folder's ItemId before encoding and removal, the same
          // way sendItem records them.
          ItemId itemId = mSyncState.getFolderId().subItemId(iterator.next().itemId);
          new DeleteEvent(itemId.toString()).encode(writer, encoder);
          mSyncState.removeItem(itemId);
        }
        for (Iterator<ItemInfo> iterator = provider.softDeletedItemsIterator(); iterator.hasNext(); )
        {
          ItemId itemId = mSyncState.getFolderId().subItemId(iterator.next().itemId);
          new SoftDeleteEvent(itemId.toString()).encode(writer, encoder);
          mSyncState.removeItem(itemId);
        }
        for (Iterator<ItemInfo> iterator = provider.modifiedItemsIterator(); iterator.hasNext(); )
        {
          // Checked before taking the next item, so more is set only when an item is left over:
          // with a window of 25, exactly 25 modified items and no new ones, MoreAvailable is not
          // sent.
          if (sent >= mWindowSize)
          {
            more = true;
            break;
          }
          ItemInfo info = iterator.next();
          // Items that fail to load or convert return false and take no window slot.
          if (sendItem(writer, encoder, info, false))
          {
            sent++;
          }
        }
        // The !more guard skips new items once modified ones have filled the window: with a window
        // of 25 and 30 modified items, 25 changes go out followed by MoreAvailable, and the new
        // items are not sent in this round.
        for (Iterator<ItemInfo> iterator = provider.newItemsIterator(); iterator.hasNext() && !more; )
        {
          if (sent >= mWindowSize)
          {
            more = true;
            break;
          }
          ItemInfo info = iterator.next();
          if (sendItem(writer, encoder, info, true))
          {
            sent++;
          }
        }
        // Only items actually encoded are added to the counter.
        mWindowSizeCounter.add(sent);
        // Kept in the state so that the changes probe reports changes while items remain unsent.
        mSyncState.setIsPartiallySynchronized(more);
        if (more)
        {
          new MoreAvailableEvent().encode(writer, encoder);
        }
      }

      @Override
      public String toString()
      {
        return "CollectionSyncAction";
      }
    };
  }

  /**
   * Sends one item; an item that cannot be read or converted is remembered as bad and skipped, so
   * that it does not block the rest of the folder.
   */
  private boolean sendItem(AsWriter writer, Encoder encoder, ItemInfo info, boolean isNew) throws Exception
  {
    ItemId itemId = mSyncState.getFolderId().subItemId(info.itemId);
    Item item;
    try
    {
      item = mMailbox.getItemById(mOperationContext, info.itemId, ANY_TYPE);
    }
    catch (RuntimeException gone)
    {
      // An item that can no longer be loaded is skipped without being marked bad and without any
      // change to the state.
      return false;
    }
    com.jalretia.modules.mobile.v2.as.events.Event event;
    try
    {
      event = isNew
        ? mItemInformationExtractor.createAddEvent(mMailbox, itemId.toString(), item)
        : mItemInformationExtractor.createChangeEvent(mMailbox, itemId.toString(), item);
    }
    catch (Exception e)
    {
      ZELog.mobile.warn("Unable to send item " + itemId + " of " + mContext.getAccount().getName() + ": "
        + ZEUtils.exceptionToString(e));
      // Recorded as bad in the state instead of as sent, and nothing is encoded for it.
      mSyncState.addBadItem(itemId);
      return false;
    }
    // The state records the item only after its event has been written, together with the item's
    // modified sequence and date.
    event.encode(writer, encoder);
    mSyncState.addItem(itemId, item.getModifiedSequence(), item.getDate());
    return true;
  }

  @Override
  public ChangesProbe createChangesProbe()
  {
    return new ChangesProbe()
    {
      @Override
      public boolean hasChanges()
      {
        // A partial previous sync counts as a change, so pending MoreAvailable items are reported;
        // otherwise the provider decides, and it is built here if needed.
        return mSyncState.isPartiallySynchronized() || itemProvider().hasChanges();
      }
    };
  }

  @Override
  public Action createClearPendingChangesAction()
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder)
      {
        // Only drops the provider; the sync state is untouched, and the next itemProvider() call
        // builds a new provider from it.
        mItemProvider = null;
      }

      @Override
      public String toString()
      {
        return "ClearPendingChangesAction";
      }
    };
  }

  @Override
  public Action createCollectionSyncPointOfFailure(final SyncCollection syncCollection, ActionAggregator actionAggregator)
  {
    return new PointOfFailureAction(actionAggregator, new PointOfFailureAction.RecoveryActionFactory()
    {
      @Override
      public Action create(Exception failure)
      {
        // On failure the collection answers with the sync key the device sent and ServerError, not
        // with a key from this state.
        return new ActionContainer(new CollectionSyncEvent(
          syncCollection.getSyncKey(), syncCollection.getCollectionId(), SyncStatus.ServerError, classType()));
      }
    });
  }

  @Override
  public Action createChangeMailAction(ItemId itemId, MailCommandData mailCommandData)
  {
    // The Change action classes get the same mailbox, sync state, context and helpers as the
    // actions built inline here.
    return new ChangeEmailAction(mMailbox, mSyncState, itemId, mailCommandData, mUpsertTagsAction, mOperationContext,
      mMobileLogHelperFactory, mEmailHelperAction, mContext);
  }

  @Override
  public Action createChangeCalendarAction(ItemId itemId, Optional<String> instanceId, CalendarCommandData calendarCommandData)
  {
    // A new meeting-invite sender is made for each calendar change action.
    return new ChangeCalendarAction(mMailbox, mSyncState, itemId, calendarCommandData, mOperationContext, mContext,
      mMobileLogHelperFactory, mPlainTextParser, mUpsertTagsAction, mProvisioning, mCalendarActionHelperFactory,
      mSendMeetingInviteEmailFactory.create(mContext), instanceId);
  }

  @Override
  public Action createChangeTaskAction(ItemId itemId, TaskCommandData taskCommandData)
  {
    // Each task change action gets its own InviteFactory.
    return new ChangeTaskAction(mMailbox, mSyncState, itemId, taskCommandData, mOperationContext, mContext,
      new InviteFactory(), mUpsertTagsAction, mMobileLogHelperFactory, mDescriptionExtractor);
  }

  @Override
  public Action createChangeContactAction(ItemId itemId, ContactCommandData contactCommandData)
  {
    return new ChangeContactAction(mContactDataFixer, mMergeContactData, mMobileLogHelperFactory, mUpsertTagsAction,
      mMailbox, mSyncState, itemId, contactCommandData, mOperationContext);
  }

  /**
   * Devices cannot create emails through Sync: the add is refused.
   */
  @Override
  public Action createAddEmailAction(String clientId, MailCommandData mailCommandData)
  {
    // No mailbox write happens; the device's client id is echoed with ConversionError and no
    // server id.
    return new ActionContainer(new AddResponseEvent(Optional.<String>empty(), Optional.of(clientId),
      Optional.of(ItemType.Email), SyncStatus.ConversionError));
  }

  @Override
  public Action createAddCalendarAction(final String clientId, final CalendarCommandData calendarCommandData)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        try
        {
          CalendarActionHelper helper = mCalendarActionHelperFactory.create(mMailbox, mSyncState, calendarCommandData);
          Invite invite = helper.genInvite(calendarCommandData, mContext, null);
          // The item is created in this collection's folder, with the device's categories turned
          // into tags, one invite and an empty list of exceptions.
          CalendarItem item = mMailbox.setCalendarItem(mOperationContext, mSyncState.getFolderId().getItemId(), 0,
            mUpsertTagsAction.getArrayTags(mMailbox, mOperationContext, calendarCommandData.getCategories()),
            new CalendarItemData(invite, null), Collections.<CalendarItemData>emptyList(), null, 0L);
          ItemId itemId = mSyncState.getFolderId().subItemId(item.getId());
          // The new item enters the state, with its modified sequence and date, before any mail is
          // sent or any response is written.
          mSyncState.addItem(itemId, item.getModifiedSequence(), item.getDate());
          // Meeting mail is sent only when the invite has an organizer and that address belongs to
          // this account; otherwise nothing is sent.
          if (invite.hasOrganizer() && mMailbox.getAccount().hasAddress(invite.getOrganizer().getAddress()))
          {
            mSendMeetingInviteEmailFactory.create(mContext).sendEmailForInvite(mMailbox.getAccount(), invite);
          }
          new AddResponseEvent(Optional.of(itemId.toString()), Optional.of(clientId), Optional.of(ItemType.Calendar),
            SyncStatus.Success).encode(writer, encoder);
        }
        catch (RuntimeException e)
        {
          // Any RuntimeException, including one from sending the meeting mail after the item was
          // stored, is answered with ServerError and no server id.
          ZELog.mobile.warn("Unable to add appointment for " + mContext.getAccount().getName() + ": "
            + ZEUtils.exceptionToString(e));
          new AddResponseEvent(Optional.<String>empty(), Optional.of(clientId), Optional.of(ItemType.Calendar),
            SyncStatus.ServerError).encode(writer, encoder);
        }
      }

      @Override
      public String toString()
      {
        return "AddCalendarAction";
      }
    };
  }

  @Override
  public Action createAddTaskAction(String clientId, TaskCommandData taskCommandData)
  {
    // Task adds are delegated with a fresh InviteFactory, as task changes are.
    return new AddTaskAction(mMailbox, mSyncState, clientId, taskCommandData, mOperationContext, mContext,
      new InviteFactory(), mUpsertTagsAction, mMobileLogHelperFactory, mDescriptionExtractor);
  }

  @Override
  public Action createAddContactAction(final String clientId, final ContactCommandData contactCommandData)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        try
        {
          List<Contact.ContactAttachment> attachments = new ArrayList<Contact.ContactAttachment>();
          // The attachment list starts empty and is handed first to the fixer and then to the
          // ParsedContact, so whatever the fixer adds is stored with the contact.
          ContactCommandData fixed = mContactDataFixer.fixContactData(contactCommandData, attachments);
          // Tags come from the categories of the data as received, not from the fixed copy.
          Contact contact = mMailbox.createContact(mOperationContext, new ParsedContact(fixed.getFields(), attachments),
            mSyncState.getFolderId().getItemId(),
            Arrays.asList(mUpsertTagsAction.getArrayTags(mMailbox, mOperationContext, contactCommandData.getCategories())));
          ItemId itemId = mSyncState.getFolderId().subItemId(contact.getId());
          mSyncState.addItem(itemId, contact.getModifiedSequence(), contact.getDate());
          new AddResponseEvent(Optional.of(itemId.toString()), Optional.of(clientId), Optional.of(ItemType.Contacts),
            SyncStatus.Success).encode(writer, encoder);
        }
        catch (RuntimeException e)
        {
          ZELog.mobile.warn("Unable to add contact for " + mContext.getAccount().getName() + ": "
            + ZEUtils.exceptionToString(e));
          new AddResponseEvent(Optional.<String>empty(), Optional.of(clientId), Optional.of(ItemType.Contacts),
            SyncStatus.ServerError).encode(writer, encoder);
        }
      }

      @Override
      public String toString()
      {
        return "AddContactAction";
      }
    };
  }

  /**
   * Deletes an item, or moves it to the trash when the device asks deletes to be moves; with an
   * instance id, cancels that one occurrence of the series instead. Only a failure is answered.
   */
  @Override
  public Action createDeleteItem(final String serverId, final Optional<String> instanceId, final Boolean deleteAsMove)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        ItemId itemId;
        try
        {
          itemId = ItemId.fromString(serverId);
        }
        catch (IllegalArgumentException e)
        {
          // An unreadable server id is answered NotFound at once, before any mailbox access.
          new DeleteResponseEvent(Optional.of(serverId), SyncStatus.NotFound).encode(writer, encoder);
          return;
        }
        try
        {
          Item item = mMailbox.getItemById(mOperationContext, itemId.getItemId(), ANY_TYPE);
          if (instanceId.hasValue())
          {
            // one occurrence of a series: an exception cancels it, and the series stays
            CalendarItem calendarItem = item.toCalendarItem();
            CalendarException occurrence = new CalendarException(Optional.<CalendarCommandData>empty(),
              Optional.of(ZEUtils.toZonedDateTimeFromCompact(instanceId.getValue())), Optional.of(true));
            Invite cancel = mCalendarActionHelperFactory.create(mMailbox, mSyncState, new CalendarCommandData())
              .genException(occurrence, calendarItem.getDefaultInviteOrNull(),
                calendarItem.matchingInvite(ZEUtils.toEpochMillis(occurrence.getStartTime().getValue())),
                mContext.getEasVersion(), mContext.getEasVersion().isAtLeast(EasVersion.EAS_160));
            mMailbox.addInvite(mOperationContext, cancel, calendarItem.getFolderId());
            // Returns without changing the sync state or writing a response.
            return;
          }
          // Only a true flag causes a move; a null or false flag deletes, and so does an item that
          // is already in the trash folder.
          if (Boolean.TRUE.equals(deleteAsMove) && item.getFolderId() != TRASH_FOLDER_ID)
          {
            mMailbox.move(mOperationContext, itemId.getItemId(), item.getType(), TRASH_FOLDER_ID);
          }
          else
          {
            mMailbox.delete(mOperationContext, itemId.getItemId(), item.getType());
          }
          // The state drops the item whether it was moved or deleted.
          mSyncState.removeItem(itemId);
        }
        catch (RuntimeException e)
        {
          ZELog.mobile.warn("Unable to delete item " + serverId + " of " + mContext.getAccount().getName() + ": "
            + e.getMessage());
          // The item leaves the state even when the delete failed, and the device is told
          // NotFound.
          mSyncState.removeItem(itemId);
          new DeleteResponseEvent(Optional.of(serverId), SyncStatus.NotFound).encode(writer, encoder);
        }
      }

      @Override
      public String toString()
      {
        return "DeleteItemAction { " + serverId + " }";
      }
    };
  }

  @Override
  public Action createFetch(final String serverId)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        try
        {
          ItemId itemId = ItemId.fromString(serverId);
          Item item = mMailbox.getItemById(mOperationContext, itemId.getItemId(), ANY_TYPE);
          // The event is built with the server id exactly as the device sent it.
          mItemInformationExtractor.createFetchEvent(mMailbox, serverId, item).encode(writer, encoder);
        }
        catch (Exception e)
        {
          // Any Exception, checked or not, including an unreadable id, ends here with a log line
          // and a NotFound answer.
          ZELog.mobile.warn("Unable to fetch item " + serverId + ": " + e.getMessage());
          // the answer carries no item data
          new ContactFetchResponseEvent(serverId, SyncStatus.NotFound, Optional.empty()).encode(writer, encoder);
        }
      }

      @Override
      public String toString()
      {
        return "FetchAction { " + serverId + " }";
      }
    };
  }
}
