/*
 * Turns injected collaborators into a per-collection action factory. The constructor receives the
 * collaborators once and keeps them unchanged. Each create call adds four per-request values, the
 * context, the writable sync state, the mailbox and the window size counter. It returns a new
 * LocalActionFactoryWithSyncState holding all of them, so the actions of one factory share that
 * sync state and counter, while separate calls share only the injected objects.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.engine.actions.EmailHelperAction;
import com.jalretia.modules.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MergeContactData;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.modules.mobile.v2.engine.calendar.SendMeetingInviteEmailFactory;
import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.utils.ContactDataFixer;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;

/**
 * Builds the action factory of one collection of a Sync on the device's own mailbox.
 */
public class ActionFactoryWithSyncStateMaker
{
  /**
   * These fields are kept only to be handed to each factory that create builds; none is used here
   * otherwise.
   */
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
   * Guice supplies every argument; the maker keeps no per-request state, so the per-request values
   * reach a factory only through create.
   */
  @Inject
  public ActionFactoryWithSyncStateMaker(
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
  }

  /**
   * Each call returns a fresh factory bound to the given context, sync state, mailbox and window
   * size counter; nothing from an earlier call is reused except the injected collaborators, so two
   * collections get separate factories even when they pass the same counter.
   */
  public ActionFactoryWithSyncState create(
    Context context,
    SyncStateWritable syncState,
    Mailbox mailbox,
    WindowSizeCounter windowSizeCounter
  )
  {
    // Arguments are positional: the four per-call values come first, followed by the injected ones
    // in the order the fields are declared.
    return new LocalActionFactoryWithSyncState(
      context,
      syncState,
      mailbox,
      windowSizeCounter,
      mSyncStateStoreWriter,
      mItemProviderFactory,
      mItemInformationExtractor,
      mMobileLogHelperFactory,
      mUpsertTagsAction,
      mDescriptionExtractor,
      mContactDataFixer,
      mMergeContactData,
      mPlainTextParser,
      mProvisioning,
      mCalendarActionHelperFactory,
      mSendMeetingInviteEmailFactory,
      mEmailHelperAction
    );
  }
}
