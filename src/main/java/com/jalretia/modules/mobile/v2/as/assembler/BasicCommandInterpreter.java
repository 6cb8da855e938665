/*
 * Turns each parsed mobile-sync command into a tree of Action objects for the engine to run later.
 * The constructor picks one ActionFactory for the whole instance from the device status, so every
 * action below comes from either the smart or the dummy factory. Most create methods first check
 * the request or the provisioning state and may answer at once with a status event in an
 * ActionContainer. Otherwise they combine factory actions in an ActionAggregator, usually inside a
 * StartEndWrapperAction. Sync is the richest path: per collection it uses the inner interpreters
 * to turn client Add, Change, Delete and Fetch commands into actions, and ExtractBodyPreference to
 * derive the body format and time window.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.services.ABQService;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.commands.CommandInterpreter;
import com.jalretia.modules.mobile.v2.as.commands.FindCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderCreateCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderDeleteCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderSyncCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderUpdateCommand;
import com.jalretia.modules.mobile.v2.as.commands.GetAttachmentCommand;
import com.jalretia.modules.mobile.v2.as.commands.GetItemEstimateCommand;
import com.jalretia.modules.mobile.v2.as.commands.ItemOperationsCommand;
import com.jalretia.modules.mobile.v2.as.commands.MeetingResponseCommand;
import com.jalretia.modules.mobile.v2.as.commands.MoveItemsCommand;
import com.jalretia.modules.mobile.v2.as.commands.PingCommand;
import com.jalretia.modules.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.modules.mobile.v2.as.commands.ResolveRecipientsCommand;
import com.jalretia.modules.mobile.v2.as.commands.SearchCommand;
import com.jalretia.modules.mobile.v2.as.commands.SendMailCommand;
import com.jalretia.modules.mobile.v2.as.commands.SettingsCommand;
import com.jalretia.modules.mobile.v2.as.commands.SmartForwardCommand;
import com.jalretia.modules.mobile.v2.as.commands.SmartReplyCommand;
import com.jalretia.modules.mobile.v2.as.commands.SyncCommand;
import com.jalretia.modules.mobile.v2.as.commands.types.GetItemEstimateCollection;
import com.jalretia.modules.mobile.v2.as.commands.types.MoveData;
import com.jalretia.modules.mobile.v2.as.events.CollectionDeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionOptionsEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionUpdateResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.modules.mobile.v2.as.events.GlobalSyncStatusEvent;
import com.jalretia.modules.mobile.v2.as.events.MoreAvailableEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStartEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStatusEvent;
import com.jalretia.modules.mobile.v2.as.events.ProvisionStatusResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchPropertiesEvent;
import com.jalretia.modules.mobile.v2.as.events.SyncInvalidWaitOrHeartbeatEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.modules.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.exceptions.ActionException;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSyncInterpreter;
import com.jalretia.modules.mobile.v2.as.parsers.FilterType;
import com.jalretia.modules.mobile.v2.as.parsers.FolderInfo;
import com.jalretia.modules.mobile.v2.as.parsers.MeetingResponseRequestData;
import com.jalretia.modules.mobile.v2.as.parsers.MimeSupport;
import com.jalretia.modules.mobile.v2.as.parsers.Query;
import com.jalretia.modules.mobile.v2.as.parsers.SearchAndQuery;
import com.jalretia.modules.mobile.v2.as.parsers.SearchEqualTo;
import com.jalretia.modules.mobile.v2.as.parsers.SearchRequestInterpreter;
import com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils.EmptyFolderContents;
import com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils.ItemOperationFetchData;
import com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils.ItemOperationOptions;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.Policy;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceType;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.NoteCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncAddCommand;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncChangeCommand;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncDeleteCommand;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncFetchCommand;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.modules.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.modules.mobile.v2.engine.actions.EmptyAction;
import com.jalretia.modules.mobile.v2.engine.actions.StartEndWrapperAction;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateContainer;
import com.jalretia.modules.mobile.v2.engine.assembler.ProvisionCheckerImpl;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounterProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BasicCommandInterpreter implements CommandInterpreter<Action> {
  /**
   * Server id that FolderDelete and FolderUpdate refuse with a SpecialSystemFolder status before
   * any factory call is made.
   */
  private static final String MOST_RECENT_CONTACTS_FOLDER = "RI";
  /**
   * Heartbeat passed to the ping watcher when the Ping command carries none.
   */
  private static final long TEN_MINUTES = 600;
  /**
   * Chosen once in the constructor and never reassigned, so every create call on this instance
   * uses the same factory.
   */
  private final ActionFactory            mActionFactory;
  private final SearchRequestInterpreter mSearchRequestInterpreter;
  private final ProvisionChecker         mProvisionChecker;
  private final Context                  mContext;
  /**
   * Counter obtained per account name; each collection sync factory receives it, and
   * createWindowSizeCounterNotifier reports the client's window size to it.
   */
  private final WindowSizeCounter        mWindowSizeCounter;

  @Inject
  public BasicCommandInterpreter (SmartActionFactory smartActionFactory,
      DummyActionFactory dummyActionFactory, ABQService abqService,
      SearchRequestInterpreter searchRequestInterpreter, ProvisionCheckerImpl provisionChecker,
      WindowSizeCounterProvider windowSizeCounterProvider, @Assisted() Context context) {
    mSearchRequestInterpreter = searchRequestInterpreter;
    mProvisionChecker = provisionChecker;
    mContext = context;
    // The account name is the key for the counter, so interpreters built for the same account ask
    // the provider with the same key.
    mWindowSizeCounter = windowSizeCounterProvider.provideCounter(context.getAccount().getName());

    // Only a device status of Allowed selects the smart factory; every other status selects the
    // dummy factory, and the rest of the class never checks the status again.
    if (abqService.processDeviceStatus(mContext) == DeviceStatus.Allowed) {
      mActionFactory = smartActionFactory;
    } else {
      mActionFactory = dummyActionFactory;
    }
  }

  @Override
  public Action create (FindCommand command) {
    try {
      return new StartEndWrapperAction(
          mActionFactory.createFindAction(command.getSearchId(), command.getExecuteSearch()));
    } catch (ActionException e) {
      // ActionException is checked, so it is rethrown unchecked to fit the CommandInterpreter
      // signature; the same wrapping recurs in the other create methods.
      throw new RuntimeException(e);
    }
  }

  @Override
  public Action create (FolderCreateCommand command) {

    try {
      // Each absent field is replaced by a fixed default before the factory call: empty sync key
      // and display name, parent "0" and type 12.
      return new StartEndWrapperAction(
          mActionFactory.createCollectionCreate(command.getSyncKey().optValue(""),
              command.getParentId().optValue("0"), command.getType().optValue(12),
              command.getDisplayName().optValue("")));
    } catch (ActionException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Action create (FolderDeleteCommand command) {

    try {
      String serverId = command.getServerId();
      // Checked before the sync key, so a request on this folder gets SpecialSystemFolder even
      // when it also lacks a sync key.
      if (serverId.equals(MOST_RECENT_CONTACTS_FOLDER)) {
        return new StartEndWrapperAction(new ActionContainer(
            new CollectionDeleteEvent(CollectionsSyncStatus.SpecialSystemFolder)));
      }

      // A missing sync key is answered with MalformedRequest and no factory action is created; the
      // optValue("") below therefore always finds a value.
      if (!command.getSyncKey().hasValue()) {
        return new StartEndWrapperAction(new ActionContainer(
            new CollectionDeleteEvent(CollectionsSyncStatus.MalformedRequest)));
      }

      return new StartEndWrapperAction(mActionFactory.createCollectionDelete(
          command.getSyncKey().optValue(""),
          command.getServerId()));
    } catch (ActionException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Action create (FolderSyncCommand command) {

    try {
      // The provisioning check comes first, so an unprovisioned device gets
      // NeedProvisioningInvalid even for a malformed request.
      if (mProvisionChecker.provisioningUpdateRequired()) {
        return new StartEndWrapperAction(new ActionContainer(
            new CollectionsSyncedEvent("", CollectionsSyncStatus.NeedProvisioningInvalid)));
      }

      if (!command.getSyncKey().hasValue()) {
        return new StartEndWrapperAction(new ActionContainer(
            new CollectionsSyncedEvent("", CollectionsSyncStatus.MalformedRequest)));
      }

      // Capacity 2 fits the largest case: the first-sync action plus the collections sync.
      ArrayList<Action> actionList = new ArrayList<>(2);
      // A sync key of "0" marks an initial folder sync: the first-sync action is placed before the
      // collections sync so it runs first in the aggregator. Any other key gives a one-element
      // list.
      if ("0".equals(command.getSyncKey().getValue())) {
        actionList.add(mActionFactory.createFirstSyncAction());
      }
      actionList.add(mActionFactory.createCollectionsSync(command.getSyncKey().getValue()));
      return new StartEndWrapperAction(new ActionAggregator(actionList));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Action create (FolderUpdateCommand command) {
    try {
      String serverId = command.getServerId();
      if (serverId.equals(MOST_RECENT_CONTACTS_FOLDER)) {
        return new StartEndWrapperAction(new ActionContainer(
            new CollectionUpdateResponseEvent(CollectionsSyncStatus.SpecialSystemFolder)));
      }

      if (!command.getSyncKey().hasValue()) {
        return new StartEndWrapperAction(new ActionContainer(
            new CollectionUpdateResponseEvent(CollectionsSyncStatus.MalformedRequest)));
      }

      return new StartEndWrapperAction(
          mActionFactory.createCollectionUpdate(command.getSyncKey().optValue(""),
              command.getServerId(), command.getDisplayName().optValue(""), command.getParentId().optValue("")));

    } catch (ActionException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Action create (GetItemEstimateCommand command) {
    // One estimate action per requested collection, kept in request order.
    ArrayList<Action> actionList = new ArrayList<>(command.getCollections().size());
    for (GetItemEstimateCollection collection : command.getCollections()) {
      // Stays 0 when the collection has no sync options or its options have no filter type;
      // otherwise it is the filter type converted to milliseconds.
      long timeWindow = 0;
      if (collection.getSyncOptions().hasValue()) {
        SyncOptions options = collection.getSyncOptions().getValue();
        if (options.getFilterType().hasValue()) {
          timeWindow = options.getFilterType().getValue().toMilliseconds();
        }
      }
      actionList.add(mActionFactory.createCollectionEstimate(collection.getSyncKey(),
          collection.getCollectionId(), timeWindow));
    }
    return new StartEndWrapperAction(new ActionAggregator(actionList));
  }

  @Override
  public Action create (ItemOperationsCommand command) {
    // For each fetch entry two actions are appended in order: an options event carrying the body
    // preference, then the fetch itself, so the fetch sees the preference set just before it.
    List<Action> actionList = new LinkedList<>();
    for (ItemOperationFetchData fetchData : command.getFetchData()) {
      BodyPreference bodyPreference;
      if (fetchData.getOptions().hasValue()) {
        // Preference order here is Mime, then Html, then PlainText, unlike the Sync path in
        // ExtractBodyPreference, which ranks Html first.
        bodyPreference = fetchData.getOptions().getValue().getBodyPreferenceAggregator().getValue()
            .getBestBodyPreference(BodyPreferenceType.Mime, BodyPreferenceType.Html, BodyPreferenceType.PlainText);
      } else {
        // Without options the fetch defaults to Mime with no truncation, preview or all-or-none
        // setting.
        bodyPreference =
            new BodyPreference(BodyPreferenceType.Mime, Optional.empty(), Optional.empty(),
                Optional.empty());
      }
      actionList.add(new ActionContainer(new CollectionOptionsEvent(bodyPreference)));
      // The fetch target is chosen in priority order: file reference as an attachment fetch, then
      // server id, then long id, else a fetch with an empty id. For example, an entry with both a
      // server id and a long id fetches by server id only.
      if (fetchData.getFileReference().hasValue()) {
        String fileRef = fetchData.getFileReference().getValue();
        actionList.add(mActionFactory.createAttachmentFetch(fileRef));
      } else if (fetchData.getServerId().hasValue()) {
        actionList.add(mActionFactory.createFetch(fetchData.getServerId().getValue()));
      } else if (fetchData.getLongId().hasValue()) {
        actionList.add(mActionFactory.createFetch(fetchData.getLongId().getValue()));
      } else {
        actionList.add(mActionFactory.createFetch(""));
      }
    }
    if (!command.getEmptyFolderContent().isEmpty()) {
      for (EmptyFolderContents emptyFolderContents : command.getEmptyFolderContent()) {
        // Entries without a collection id are skipped silently and add no action.
        if (emptyFolderContents.getCollectionId().hasValue()) {
          actionList.add(mActionFactory.createEmptyFolderContents(
              emptyFolderContents.getCollectionId().getValue(),
              (emptyFolderContents.getOptions().hasValue()) ?
                  emptyFolderContents.getOptions().getValue().getDeleteSubFolder() :
                  Optional.of(false)));
        }
      }
    }

    // Any move data makes the whole call throw after the fetch and empty-folder actions have been
    // built, so none of them is returned.
    if (!command.getMoveData().isEmpty()) {
      throw new UnsupportedOperationException();
    }

    return new StartEndWrapperAction(new ActionAggregator(actionList));
  }

  @Override
  public Action create (MeetingResponseCommand command) {
    try {
      List<Action> actionList = new LinkedList<>();
      // One meeting-response action per request entry, in request order; the first ActionException
      // aborts the whole command.
      for (MeetingResponseRequestData request : command.getRequestDataList()) {
        actionList.add(mActionFactory.createMeetingResponse(request.getUserResponse().getValue(),
            request.getCollectionId(), request.getRequestId(), request.getLongId(),
            request.getInstanceIdInMillis(), request.getSendResponse()));
      }

      return new StartEndWrapperAction(new ActionAggregator(actionList));
    } catch (ActionException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Action create (MoveItemsCommand command) {
    List<Action> actionList = new LinkedList<>();
    // One move action per entry, each with an empty third argument and false as the fourth.
    for (MoveData moveItem : command.getMoveDataList().getValue()) {
      try {
        actionList.add(
            mActionFactory.createMoveItem(moveItem.getSrcMsgId().getValue(), moveItem.getDstFldId().getValue(), "", false));
      } catch (ActionException e) {
        throw new RuntimeException(e);
      }
    }
    return new StartEndWrapperAction(new ActionAggregator(actionList));
  }

  @Override
  public Action create (PingCommand command) {
    // With a provisioning update pending, the ping returns a start event plus a
    // FolderHierarchySync status and does not watch any folder.
    if (mProvisionChecker.provisioningUpdateRequired()) {
      return new StartEndWrapperAction(new ActionContainer(new PingStartEvent(),
          new PingStatusEvent(PingStatusEvent.StatusType.FolderHierarchySync)));
    }

    Action watchCollectionsChangesAction;
    try {
      // The watch action is built from the heartbeat, or TEN_MINUTES when absent, and the full
      // folder list.
      watchCollectionsChangesAction =
          mActionFactory.createWatchCollectionsChangesForPing(command.getHeartBeat().optValue(TEN_MINUTES),
              command.getFolders());
    } catch (ActionException e) {
      throw new RuntimeException(e);
    }

    // Only the item ids of the pinged folders are collected for the hierarchy check.
    List<String> collectionIdList = new ArrayList<>(command.getFolders().size());
    for (FolderInfo folderInfo : command.getFolders()) {
      collectionIdList.add(folderInfo.getItemId());
    }

    // Unlike most create methods, this result is not wrapped in a StartEndWrapperAction; the
    // hierarchy-check action receives the watch action and the folder ids.
    return mActionFactory.createCheckFolderHierarchyAction(collectionIdList,
        watchCollectionsChangesAction);
  }

  @Override
  public Action create (ProvisionCommand command) {
    // EmptyAction stands in when no device information is sent, so every branch below can put the
    // update first in its aggregator without a null check.
    Action updateDeviceInformation = new EmptyAction();
    if (command.getDeviceInformation().hasValue()) {
      updateDeviceInformation =
          mActionFactory.createUpdateDeviceInformation(command.getDeviceInformation().getValue());
    }

    // The branches are tried in order and the first match wins: wipe acknowledgement, wipe request
    // for non-Samsung devices, account-only wipe for non-Samsung devices, policy confirmation,
    // no-policy answer, Samsung wipe with policies, then a plain policies sync.
    if (command.getWipeStatus().hasValue()) {
      return new StartEndWrapperAction(new ActionAggregator(updateDeviceInformation,
          mActionFactory.createWipeAcknowledged(command.getWipeStatus().getValue())));
    } else if (!mContext.isSamsung() && mProvisionChecker.isWipePending()) {
      return new StartEndWrapperAction(
          new ActionAggregator(updateDeviceInformation, mActionFactory.createWipeRequest()));
    } else if (!mContext.isSamsung() && mProvisionChecker.isAccountOnlyRemoteWipePending()) {
      return new StartEndWrapperAction(new ActionAggregator(updateDeviceInformation,
          mActionFactory.createAccountOnlyRemoteWipeRequest()));
    } else if (command.getPolicy().hasValue() && command.getPolicy().getValue().getPolicyStatus().hasValue()) {
      return new StartEndWrapperAction(new ActionAggregator(updateDeviceInformation,
          mActionFactory.createPoliciesConfirm(command.getPolicy().getValue().getPolicyStatus(),
              command.getPolicy().getValue().getPolicyKey().optValue("0"))));
    } else if (!mProvisionChecker.isProvisioningEnabled()) {
      return new StartEndWrapperAction(new ActionAggregator(updateDeviceInformation,
          new ActionContainer(new ProvisionStatusResponseEvent(
              ProvisionStatusResponse.NoPolicyForThisClient, Optional.empty()))));
    }
    // Reached only after the acknowledgement, confirmation and provisioning-disabled branches
    // fail. Example: a Samsung device with a pending wipe, no wipe status, no policy status and
    // provisioning enabled gets device update, wipe request and policies sync, in that order.
    if (mContext.isSamsung() && mProvisionChecker.isWipePending()) {
      return new StartEndWrapperAction(new ActionAggregator(updateDeviceInformation,
          mActionFactory.createWipeRequest(), mActionFactory.createPoliciesSync()));
    }

    // This path also includes the device information update.
    return new StartEndWrapperAction(
        new ActionAggregator(updateDeviceInformation, mActionFactory.createPoliciesSync()));
  }

  @Override
  public Action create (SearchCommand command) {
    List<Action> actions = new LinkedList<>();
    try {
      // The query string is built before the options are looked at, so both branches use the same
      // query.
      String query = getSearchQuery(command.getQuery());
      if (command.getOptions().hasValue()) {
        Optional<SyncOptions> options = command.getOptions();
        // When the client sent options without a body preference, a PlainText default is set on
        // the command's own options object; the event below then carries the changed options.
        if (!options.getValue().getBodyPreferenceAggregator().hasValue()) {
          options.getValue().setBodyPreferenceAggregator(getDefaultBodyPreference());
        }
        actions.add(new ActionContainer(new SearchPropertiesEvent(command.getOptions())));
      } else {
        // Without options a fixed default is sent instead, so a properties event always comes
        // before the search action.
        actions.add(getDefaultSyncOptions());
      }
      actions.add(mActionFactory.createSearch(command, query));
      // Unlike the other create methods, the search result is returned unwrapped, without a
      // StartEndWrapperAction.
      return new ActionAggregator(actions);
    } catch (ActionException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a one-entry aggregator holding PlainText with no truncation, preview or all-or-none
   * setting.
   */
  private Optional<BodyPreferenceAggregator> getDefaultBodyPreference () {
    BodyPreference bodyPreference = new BodyPreference(BodyPreferenceType.PlainText, Optional.empty(), Optional.empty(),
        Optional.empty());
    BodyPreferenceAggregator bodyPreferenceAggregator =
        new BodyPreferenceAggregator(Arrays.asList(bodyPreference));

    return Optional.of(bodyPreferenceAggregator);
  }

  /**
   * Returns an empty string when the query has neither an And part nor an EqualTo part.
   */
  private String getSearchQuery (Query commandQuery) {
    String query = "";
    // For an And query the four fragments are appended in fixed order: content, folder,
    // date-after, date-before. The And part takes priority, and EqualTo is read only when it is
    // absent.
    if (commandQuery.getSearchAndQuery().hasValue()) {
      query += mSearchRequestInterpreter.createSearchContentAnd(commandQuery.getSearchAndQuery().getValue());
      query += mSearchRequestInterpreter.createSearchInFolderAnd(commandQuery.getSearchAndQuery().getValue());
      query += mSearchRequestInterpreter.createSearchInDateAfterAnd(commandQuery.getSearchAndQuery().getValue());
      query += mSearchRequestInterpreter.createSearchInDateBeforeAnd(commandQuery.getSearchAndQuery().getValue());
    } else if (commandQuery.getEqualTo().hasValue()) {
      query += mSearchRequestInterpreter.generateEqualToQuery(commandQuery.getEqualTo().getValue());
    }
    return query;
  }

  /**
   * Wraps a SyncOptions that fills only three positional slots, the PlainText body preference and
   * the fixed values 0 and 90, in a SearchPropertiesEvent.
   */
  private Action getDefaultSyncOptions () {
    BodyPreference bodyPreference = new BodyPreference(BodyPreferenceType.PlainText, Optional.empty(),
        Optional.empty(), Optional.empty());
    BodyPreferenceAggregator bodyPreferenceAggregator = new BodyPreferenceAggregator(
        Arrays.asList(bodyPreference));

      SyncOptions defaultSyncOption =
          new SyncOptions(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
              Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(bodyPreferenceAggregator),
              Optional.of(0), Optional.of(90), Optional.empty(), Optional.empty(), Optional.empty(),
              Optional.empty());
      return new ActionContainer(new SearchPropertiesEvent(Optional.of(defaultSyncOption)));
  }

  @Override
  public Action create (SettingsCommand command) {
    // The device-information update, when present, is queued before the settings action; the
    // settings action still receives the same Optional.
    List<Action> actionList = new ArrayList<>();
    if (command.getDeviceInformation().hasValue()) {
      actionList.add(mActionFactory.createUpdateDeviceInformation(command.getDeviceInformation().getValue()));
    }
    actionList.add(mActionFactory.createSettings(command.getDeviceInformation(), command.getGetUserInformation(),
        command.getOof(), command.getDevicePassword()));
    return new StartEndWrapperAction(new ActionAggregator(actionList));
  }

  @Override
  public Action create (SendMailCommand command) {
    try {
      return new StartEndWrapperAction(
          mActionFactory.createSendMail(command.getMime(), command.getSaveInSent()));
    } catch (ActionException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Action create (SmartForwardCommand command) {
    try {
      return new StartEndWrapperAction(mActionFactory.createSmartForward(command.getMime(),
          command.getSourceData(), command.getSaveInSent(), command.getReplaceMime()));
    } catch (ActionException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Action create (SmartReplyCommand command) {
    try {
      return new StartEndWrapperAction(
          mActionFactory.createSmartReply(command.getMimeContent(), command.getSource(),
              command.getSaveInSentItems(), command.getReplaceMime()));
    } catch (ActionException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Action create (SyncCommand command) {
    // A Sync with no collections is answered with NotComplete and nothing else is done.
    if (command.getCollections().isEmpty()) {
      return new StartEndWrapperAction(
          new ActionContainer(new GlobalSyncStatusEvent(SyncStatus.NotComplete)));
    }

    // Reject the request when a collection carries too many commands.
    for (SyncCollection collection : command.getCollections()) {
      // One collection with more than 200 commands rejects the whole request with ProtocolError,
      // even when the other collections are small. This check runs before the provisioning check.
      if (collection.getCommands().size() > 200) {
        return new StartEndWrapperAction(
            new ActionContainer(new GlobalSyncStatusEvent(SyncStatus.ProtocolError)));
      }
    }

    // A pending provisioning update stops the sync before any per-collection work starts.
    if (mProvisionChecker.provisioningUpdateRequired()) {
      return new StartEndWrapperAction(
          new ActionContainer(new GlobalSyncStatusEvent(SyncStatus.NeedProvisioningUpdate)));
    }

    final LinkedList<Action> actionList = new LinkedList<>();
    // Wait and Heartbeat are mutually exclusive; a request with both gets the invalid event.
    if (command.getWait().hasValue() && command.getHeartbeat().hasValue()) {
      return new StartEndWrapperAction(
          new ActionContainer(new SyncInvalidWaitOrHeartbeatEvent()));
    }

    // A request with neither Wait nor Heartbeat first aborts local and remote watchers for these
    // collections; both aborts come before any collection actions.
    if (!command.getWait().hasValue() && !command.getHeartbeat().hasValue()) {
      actionList.add(mActionFactory.createWatchCollectionsAbort(command.getCollections()));
      actionList.add(mActionFactory.createWatchCollectionsRemoteAbort());
    }

    for (SyncCollection collection : command.getCollections()) {
      // invoke() must run before the getters; until then the body preference is null and the time
      // window 0.
      ExtractBodyPreference extractBodyPreference =
          new ExtractBodyPreference(collection).invoke();
      BodyPreference bodyPreference = extractBodyPreference.getBodyPreference();

      ActionFactoryWithSyncStateContainer syncActionFactoryContainer =
          mActionFactory.createCollectionSyncFactory(collection.getCollectionId(),
              collection.getSyncKey(), extractBodyPreference.getTimeWindow(),
              collection.getSupportedSync(), mWindowSizeCounter);

      // A collection whose factory could not be built contributes only its invalid-sync-key event;
      // the other collections are still processed.
      if (syncActionFactoryContainer.hasFailed()) {
        actionList.add(new ActionContainer(syncActionFactoryContainer.getInvalidSyncKeyEvent()));
        continue;
      }
      ActionFactoryWithSyncState syncActionFactory =
          syncActionFactoryContainer.getSyncActionFactory();
      final LinkedList<Action> syncCollectionActionList = new LinkedList<>();
      // Remote information is stored first and cleared last for each collection, so every step in
      // between sees it.
      syncCollectionActionList.add(syncActionFactory.StoreRemoteInformation());

      // A sync key of "0" starts a collection from scratch: the old state is encoded and written,
      // and no options, probe or client commands are processed.
      if (collection.getSyncKey().equals("0")) {
        syncCollectionActionList.add(syncActionFactory.createEncodeOldSyncStateAction());
        syncCollectionActionList.add(syncActionFactory.createWriteSyncStateAction());
      } else {
        // For an existing sync key the options event goes before the probe, so later fetch and
        // sync actions see this collection's body preference.
        syncCollectionActionList.add(
            new ActionContainer(new CollectionOptionsEvent(bodyPreference)));
        syncCollectionActionList.add(createProbingAction(collection, syncActionFactory));
      }

      syncCollectionActionList.add(syncActionFactory.ClearRemoteInformation());
      // The collection's actions are wrapped in a point-of-failure action built from the
      // collection itself.
      actionList.add(syncActionFactory.createCollectionSyncPointOfFailure(collection,
          new ActionAggregator(syncCollectionActionList)));
    }

    Action syncAction = new StartEndWrapperAction(new ActionAggregator(actionList));
    // The no-Wait, no-Heartbeat case (a plain sync, which also aborted watchers above) runs the
    // sync behind a folder-hierarchy check over all collection ids.
    if (!command.getWait().hasValue() && !command.getHeartbeat().hasValue()) {
      List<String> collectionIdList = new ArrayList<>(command.getCollections().size());
      for (SyncCollection collection : command.getCollections()) {
        collectionIdList.add(collection.getCollectionId());
      }

      return mActionFactory.createCheckFolderHierarchyAction(collectionIdList,
           syncAction);
    } else {
      // Wait is given in minutes, Heartbeat in seconds
      long timeoutInSecs = (command.getWait().hasValue()) ?
          command.getWait().getValue() * 60L :
          command.getHeartbeat().getValue();

      try {
        // The watch action receives the already-built sync action, so the sync runs inside the
        // watch step rather than before it.
        return mActionFactory.createWatchCollectionsChangesForSync(timeoutInSecs,
            command.getCollections(), syncAction);
      } catch (ActionException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  @Override
  public Action create (GetAttachmentCommand command) {
    // Returned unwrapped; getValue() is called on the attachment name without checking hasValue().
    return mActionFactory.createGetAttachment(command.getAttachmentName().getValue());
  }

  @Override
  public Action create (ResolveRecipientsCommand command) {
    try {
      // The recipient list and options are passed through unchanged to the factory.
      return new StartEndWrapperAction(
          mActionFactory.createResolveRecipients(command.getTo(), command.getOptions()));
    } catch (ActionException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a ProbeAction that holds two prepared action branches, one for when changes are found
   * and one for when they are not, plus the shared list of client command actions.
   */
  private Action createProbingAction (SyncCollection collection,
      ActionFactoryWithSyncState syncActionFactory) {
    // Changes count as requested when the client omits the Changes element or sends it as true.
    final boolean changesRequested =
        !collection.getChanges().hasValue() || collection.getChanges().getValue();
    final boolean hasCommands = !collection.getCommands().isEmpty();
    final List<Action> commandActionList = new ArrayList<>();


    // MoreAvailable is queued ahead of the client command actions only when changes are requested
    // and commands exist, unless the client is iOS on EAS 2.5 or older, or the test-suite flag is
    // set.
    if (changesRequested && hasCommands
        && (!mContext.isiOS() || !mContext.getEasVersion().isAtMost(EasVersion.EAS_25))
        && !mContext.isMSTestSuite()
    ) {
      commandActionList.add(new ActionContainer(new MoreAvailableEvent()));
    }

    // The interpreter appends into commandActionList, so every interpreted command lands after any
    // MoreAvailable event.
    final SyncInterpreter changeActionInterpreter = new SyncInterpreter(commandActionList);

    final long fetches =
        collection.getCommands().stream().filter(CommandInSync::isFetch).count();
    if (fetches > 1) {
      ZELog.mobile.warn("Multiple Fetches : " + fetches);
    }
    Action action;
    {
      // Only the first fetch command is interpreted
      final AtomicBoolean fetch = new AtomicBoolean(true);
      // The filter short-circuits, so non-fetch commands never touch the flag. Example: Fetch A,
      // Change B, Fetch C interprets A and B; C fails getAndSet(false) and is dropped.
      collection.getCommands().stream()
          .filter(commandInSync -> !commandInSync.isFetch() || fetch.getAndSet(false)).forEach(
          commandInSync -> commandInSync.interpret(changeActionInterpreter, syncActionFactory));
    }

    final List<Action> withChangeActionList = new ArrayList<>();
    final List<Action> noChangeActionList = new ArrayList<>();

    // Changed path order: encode the updated state, then for a pull-only request notify the window
    // size and sync the collection, then the client commands, then write the state.
    withChangeActionList.add(syncActionFactory.createEncodeUpdatedSyncStateAction());

    // The server-side collection sync and the window-size notification are added only when the
    // client requested changes and sent no commands of its own.
    if (changesRequested && !hasCommands) {
      withChangeActionList.add(
          syncActionFactory.createWindowSizeCounterNotifier(collection.getWindowSize()));
      withChangeActionList.add(syncActionFactory.createCollectionSyncAction());
    }

    withChangeActionList.addAll(commandActionList);
    withChangeActionList.add(syncActionFactory.createWriteSyncStateAction());

    // Unchanged path: encode the old state, clear pending changes, then run the same client
    // command actions. Both branches hold the same Action instances.
    noChangeActionList.add(syncActionFactory.createEncodeOldSyncStateAction());
    noChangeActionList.add(syncActionFactory.createClearPendingChangesAction());
    noChangeActionList.addAll(commandActionList);

    // changesRequested and the factory are passed along with the probe and the two branches.
    action = new ProbeAction(collection, syncActionFactory.createChangesProbe(),
        new ActionAggregator(withChangeActionList), new ActionAggregator(noChangeActionList),
        changesRequested, syncActionFactory);

    return action;
  }

  /**
   * Per-change visitor: each data type maps to its factory change action, with the target item id
   * parsed from the change's server id.
   */
  class ApplicationDataChangeInterpreter implements ApplicationDataInterpreter<Action> {
    private final SyncChangeCommand mSyncChangeCommand;

    ApplicationDataChangeInterpreter (SyncChangeCommand changeCommand) {
      mSyncChangeCommand = changeCommand;
    }

    @Override
    public Action interpret (MailCommandData mailCommandData,
        ActionFactoryWithSyncState actionFactory) {
      return actionFactory.createChangeMailAction(ItemId.fromString(mSyncChangeCommand.getServerId()),
          mailCommandData);
    }

    @Override
    public Action interpret (CalendarCommandData calendarCommandData,
        ActionFactoryWithSyncState actionFactory) {
      // Calendar changes also pass the change's instance id.
      return actionFactory.createChangeCalendarAction(
          ItemId.fromString(mSyncChangeCommand.getServerId()), mSyncChangeCommand.getInstanceId(),
          calendarCommandData);
    }

    @Override
    public Action interpret (TaskCommandData taskCommandData,
        ActionFactoryWithSyncState actionFactory) {
      return actionFactory.createChangeTaskAction(ItemId.fromString(mSyncChangeCommand.getServerId()),
          taskCommandData);
    }

    @Override
    public Action interpret (NoteCommandData noteCommandData,
        ActionFactoryWithSyncState actionFactory) {
      // Note changes are not supported and throw, which aborts building the whole Sync request.
      throw new UnsupportedOperationException();
    }

    @Override
    public Action interpret (ContactCommandData contactCommandData,
        ActionFactoryWithSyncState actionFactory) {
      return actionFactory.createChangeContactAction(
          ItemId.fromString(mSyncChangeCommand.getServerId()), contactCommandData);
    }
  }

  /**
   * Per-add visitor: each new item is identified by the client id, read with getValue() and not
   * checked.
   */
  class ApplicationDataAddInterpreter implements ApplicationDataInterpreter<Action> {
    private final SyncAddCommand mSyncAddCommand;

    ApplicationDataAddInterpreter (SyncAddCommand syncAddCommand) {
      mSyncAddCommand = syncAddCommand;
    }

    @Override
    public Action interpret (MailCommandData mailCommandData,
        ActionFactoryWithSyncState actionFactory) {
      return actionFactory.createAddEmailAction(mSyncAddCommand.getClientId().getValue(),
          mailCommandData);
    }

    @Override
    public Action interpret (CalendarCommandData calendarCommandData,
        ActionFactoryWithSyncState actionFactory) {
      return actionFactory.createAddCalendarAction(mSyncAddCommand.getClientId().getValue(),
          calendarCommandData);
    }

    @Override
    public Action interpret (TaskCommandData taskCommandData,
        ActionFactoryWithSyncState actionFactory) {
      return actionFactory.createAddTaskAction(mSyncAddCommand.getClientId().getValue(),
          taskCommandData);
    }

    @Override
    public Action interpret (NoteCommandData noteCommandData,
        ActionFactoryWithSyncState actionFactory) {
      // Note additions are not supported and throw, which aborts building the whole Sync request.
      throw new UnsupportedOperationException();
    }

    @Override
    public Action interpret (ContactCommandData contactCommandData,
        ActionFactoryWithSyncState actionFactory) {
      return actionFactory.createAddContactAction(mSyncAddCommand.getClientId().getValue(),
          contactCommandData);
    }
  }

  /**
   * Visitor over client sync commands that appends one action per handled command to the list
   * given at construction, which the caller later places into both probe branches.
   */
  class SyncInterpreter implements CommandInSyncInterpreter {
    private final List<Action> mActionList;

    public SyncInterpreter (List<Action> actionList) {
      mActionList = actionList;
    }

    @Override
    public void interpret (SyncAddCommand syncAddCommand, ActionFactoryWithSyncState actionFactory) {
      ApplicationDataAddInterpreter applicationDataAddInterpreter =
          new ApplicationDataAddInterpreter(syncAddCommand);
      Action action =
          syncAddCommand.getApplicationData().interpret(applicationDataAddInterpreter, actionFactory);
      mActionList.add(action);
    }

    @Override
    public void interpret (SyncDeleteCommand syncDeleteCommand,
        ActionFactoryWithSyncState actionFactory) {
      // A delete without a server id is dropped without any action or status.
      if (syncDeleteCommand.getServerId().hasValue()) {
        mActionList.add(actionFactory.createDeleteItem(syncDeleteCommand.getServerId().getValue(),
                syncDeleteCommand.getInstanceId(),
                syncDeleteCommand.getDeleteAsMove().optValue(true)));
        }
    }

    @Override
    public void interpret (SyncFetchCommand syncFetchCommand,
        ActionFactoryWithSyncState actionFactory) {
      // A fetch without a server id is dropped without any action.
      if (syncFetchCommand.getServerId().hasValue()) {
        mActionList.add(actionFactory.createFetch(syncFetchCommand.getServerId().getValue()));
      }
    }

    @Override
    public void interpret (SyncChangeCommand syncChangeCommand,
        ActionFactoryWithSyncState actionFactory) {
      ApplicationDataChangeInterpreter applicationDataChangeInterpreter =
          new ApplicationDataChangeInterpreter(syncChangeCommand);
      Action action = syncChangeCommand.getApplicationData()
          .interpret(applicationDataChangeInterpreter, actionFactory);
      mActionList.add(action);
    }
  }

  /**
   * Derives the body preference and filter time window for one Sync collection; callers must call
   * invoke() before reading either value.
   */
  private static class ExtractBodyPreference {
    private SyncCollection mCollection;
    private long           mTimeWindow;
    private BodyPreference mBodyPreference;

    public ExtractBodyPreference (SyncCollection collection) {
      mCollection = collection;
      mTimeWindow = 0;
    }

    public BodyPreference getBodyPreference () {
      return mBodyPreference;
    }

    public long getTimeWindow () {
      return mTimeWindow;
    }

    public ExtractBodyPreference invoke () {
      if (mCollection.getSyncOption().hasValue()) {
        SyncOptions options = mCollection.getSyncOption().getValue();

        // An absent MIME-support value counts as Never.
        MimeSupport mimeSupport = options.getMimeSupport().optValue(MimeSupport.Never);
        if (options.getFilterType().hasValue()) {
          mTimeWindow = options.getFilterType().getValue().toMilliseconds();
        }

        if (options.getBodyPreferenceAggregator().hasValue()) {
          // Ranking here is Html, then Mime, then PlainText.
          mBodyPreference = options.getBodyPreferenceAggregator().getValue()
              .getBestBodyPreference(BodyPreferenceType.Html, BodyPreferenceType.Mime,
                  BodyPreferenceType.PlainText);

          //TODO: MimePreference hack for S/MIME support
          if (mBodyPreference.getType() == BodyPreferenceType.Mime) {
            // Arrow cases do not fall through; only a chosen Mime type is adjusted, and other
            // types keep the client's preference unchanged.
            switch (mimeSupport) {
            case OnlySMIME -> {
              //Note: S/MIME not supported YET
              ZELog.mobile.warn(
                  "S/MIME is not fully supported! The device ask to return MIME content data when S/MIME email is "
                      + "provided, but it will get the regular content.");
              // OnlySMIME downgrades to PlainText but keeps the MIME truncation, preview and
              // all-or-none settings.
              mBodyPreference =
                  new BodyPreference(BodyPreferenceType.PlainText, options.getMimeTruncation(),
                      mBodyPreference.getPreview(), mBodyPreference.getAllOrNone());
            }
            case AlwaysMIME -> {
              // AlwaysMIME keeps the Mime type and replaces the truncation with the MIME
              // truncation. Example: a Mime preference with truncation 500 and MIME truncation 2
              // ends with truncation 2.
              mBodyPreference =
                  new BodyPreference(mBodyPreference.getType(), options.getMimeTruncation(),
                      mBodyPreference.getPreview(), mBodyPreference.getAllOrNone());
            }
            default -> {
            }
            }
          }
        }

        else {
          // Without a client body preference, AlwaysMIME gives Mime with the MIME truncation; any
          // other setting gives PlainText with the plain Truncation option.
          if (mimeSupport.equals(MimeSupport.AlwaysMIME)) {
            Optional<Integer> mimeTruncation = Optional.empty();
            if (options.getMimeTruncation().hasValue()) {
              mimeTruncation = options.getMimeTruncation();
            }
              mBodyPreference = new BodyPreference(BodyPreferenceType.Mime, mimeTruncation,
                    Optional.empty(), Optional.empty());
          } else {
            Optional<Integer> truncation = Optional.empty();
            if (options.getTruncation().hasValue()) {
              truncation = options.getTruncation();
            }
            mBodyPreference = new BodyPreference(BodyPreferenceType.PlainText,
                  truncation, Optional.empty(), Optional.empty());
          }
        }
      } else {
        // A collection without sync options gets untruncated PlainText, and the time window stays
        // 0.
        mBodyPreference =
            new BodyPreference(BodyPreferenceType.PlainText, Optional.empty(), Optional.empty(),
                Optional.empty());
      }
      // Returns itself so construction, invoke() and the getters can be chained.
      return this;
    }
  }
}
