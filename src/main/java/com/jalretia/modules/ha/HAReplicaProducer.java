/*
 * Forwards mailbox changes made on this server to the other servers that hold replicas of the
 * affected account, by sending them as cluster topic messages. One ChangesListener instance is
 * registered with the redo log, device database and data source item listener managers. Each
 * callback resolves the account, ignores accounts for which the local server is itself listed as a
 * replica, asks HAOperationFactory for an IContainer, and passes any non-empty result to
 * handleOperation. handleOperation sends the container to the encoded scope of each destination
 * server. start queues the registration on the activity manager and stop undoes it; both
 * synchronize on the producer, and while running the producer is also handed to the destination
 * handler and the auth data dump cron service.
 */
package com.jalretia.modules.ha;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.cluster.contracts.IClusterAccessor;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.ha.actions.HAOperationFactory;
import com.jalretia.modules.ha.actions.zimbra.HAMultiItem;
import com.jalretia.modules.ha.papi.InternalSetAccountDestinationHandler;
import com.jalretia.modules.ha.services.AuthDataDumpCronService;
import com.jalretia.modules.ha.services.HARedoLogListenerManager;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbListenerManager;
import com.jalretia.utils.PackageVendor;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Metadata;
import org.openzal.zal.Operation;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchMailboxException;
import org.openzal.zal.redolog.RedoLogListener;
import org.openzal.zal.redolog.RedoLogOutput;
import org.openzal.zal.redolog.op.CreateFolder;
import org.openzal.zal.redolog.op.CreateFolderPath;
import org.openzal.zal.redolog.op.CreateMessage;
import org.openzal.zal.redolog.op.CreateSavedSearch;
import org.openzal.zal.redolog.op.CreateTag;
import org.openzal.zal.redolog.op.RedoableOp;
import org.openzal.zal.redolog.op.RenameItemPath;

public class HAReplicaProducer implements Service
{
  private final Provisioning                                        provisioning;
  /**
   * Created once in the constructor and registered with all three listener managers, so
   * unregistering in stop only works because this same instance is passed back.
   */
  private final ChangesListener                                     changesListener;
  private final PackageVendor                                       packageVendor;
  private final MailboxManager                                      mailboxManager;
  private final ActivityManager                                     activityManager;
  private final HAOperationFactory                                  operationFactory;
  private final HARedoLogListenerManager                            redoLogListenerManager;
  private final DeviceDbListenerManager                             deviceDbListenerManager;
  private final DataSourceItemListenerManager                       dataSourceItemListenerManager;
  private final ReplicaDataAccessor                                 replicaDataAccessor;
  private final InternalSetAccountDestinationHandler                internalSetAccountDestinationHandler;
  private final IClusterAccessor                                    clusterAccessor;
  /**
   * Turns true only inside the queued start activity, once registration begins, and turns false at
   * the end of stop, so a fresh start call can briefly see it false while registration is still
   * pending.
   */
  private final AtomicBoolean isRunning;
  /**
   * Set by start before the activity is queued and cleared by stop; the queued activity checks it,
   * so a stop that arrives before the activity runs cancels that registration.
   */
  private final AtomicBoolean startRequested = new AtomicBoolean(false);
  private final AuthDataDumpCronService                             authDataDumpCronService;

  @Inject
  public HAReplicaProducer(
    MailboxManager mailboxManager,
    ActivityManager activityManager,
    Provisioning provisioning,
    HAOperationFactory operationFactory,
    HARedoLogListenerManager redoLogListenerManager,
      DeviceDbListenerManager deviceDbListenerManager,
      DataSourceItemListenerManager dataSourceItemListenerManager,
      ReplicaDataAccessor replicaDataAccessor,
      InternalSetAccountDestinationHandler internalSetAccountDestinationHandler,
      AuthDataDumpCronService authDataDumpCronService,
      @Assisted IClusterAccessor clusterAccessor
  )
  {
    this.mailboxManager = mailboxManager;
    this.activityManager = activityManager;
    this.provisioning = provisioning;
    this.operationFactory = operationFactory;
    this.redoLogListenerManager = redoLogListenerManager;
      this.deviceDbListenerManager = deviceDbListenerManager;
    this.dataSourceItemListenerManager = dataSourceItemListenerManager;
    this.replicaDataAccessor = replicaDataAccessor;
    this.internalSetAccountDestinationHandler = internalSetAccountDestinationHandler;
    this.clusterAccessor = clusterAccessor;
    this.authDataDumpCronService = authDataDumpCronService;
    // Taken from the shared static instance rather than injected.
    this.packageVendor = PackageVendor.sInstance;
    this.changesListener = new ChangesListener();
    this.isRunning = new AtomicBoolean(false);
  }

  public String getLoggerName()
  {
    return packageVendor.prefixName(" HA Replica Producer");
  }

  @Override
  public void start() throws ServiceStartException
  {
    // The compareAndSet lets only one caller queue an activity while a request is pending. A
    // second start before the activity has run finds startRequested already true and does nothing.
    if (!this.isRunning.get() && startRequested.compareAndSet(false, true)) {
      // Registration runs later through the activity manager, so start returns before any listener
      // is attached and isRunning may still read false right afterwards.
      activityManager.addActivity(
        () -> {
          synchronized (this) {
            // Rechecked under the lock because stop may have cleared startRequested after
            // queueing, or an earlier activity may already have registered. For example, start,
            // stop, start all before any activity runs queues two activities: the first registers
            // and the second sees isRunning true and returns.
            if (!startRequested.get() || isRunning.get()) {
              return;
            }
            isRunning.set(true);
            // The listeners are attached first, and then the producer is handed to the destination
            // handler and the cron service. stop undoes the same steps in the same order.
            redoLogListenerManager.register(this.changesListener);
            deviceDbListenerManager.register(changesListener);
            dataSourceItemListenerManager.register(this.changesListener);
            internalSetAccountDestinationHandler.setReplicaProducer(this);
            authDataDumpCronService.setReplicaProducer(this);
          }
        },
        "HA Replica Producer Server"
      );
    }
  }

  @Override
  public void stop()
  {
    // Uses the same monitor as the start activity, so unregistration can never interleave with a
    // half-finished registration.
    synchronized (this) {
      // Cleared even when nothing is running yet, so a start activity that is still pending
      // returns without registering.
      startRequested.set(false);
      // Only undoes what a completed start did; calling stop twice, or before the activity has
      // run, only clears startRequested.
      if (this.isRunning.get()) {
        redoLogListenerManager.unregister(this.changesListener);
          deviceDbListenerManager.unregister(changesListener);
        dataSourceItemListenerManager.unregister(this.changesListener);
        // Passing null detaches the producer from both collaborators until the next start.
        internalSetAccountDestinationHandler.setReplicaProducer(null);
        authDataDumpCronService.setReplicaProducer(null);
        this.isRunning.set(false);
      }
    }
  }

  public boolean isRunning()
  {
    // Reflects only a completed registration, not a start request that is still pending.
    return isRunning.get();
  }

  /**
   * Realtime path used by the listeners. The destinations are the account's replica server ids in
   * the order listServersByPriority returns them; an empty list sends nothing beyond the debug
   * line.
   */
  public void handleOperation(String accountId, IContainer data)
  {
    handleOperation(
        accountId,
        data,
        true,
        replicaDataAccessor.listServersByPriority(accountId)
            .stream()
            .map(ReplicaDataAccessor.ReplicaServer::getServerId)
            .collect(Collectors.toList())
    );
  }

  /**
   * Caller-chosen destinations with realtime off, so registerEventForInitializingAccount is never
   * consulted and every listed server receives the container through sendTopic.
   */
  public void handleOperation(String accountId, IContainer data, List<String> destinationServerIds)
  {
    handleOperation(accountId, data, false, destinationServerIds);
  }

  /**
   * Works per destination server. In realtime mode the initializing-account handler sees the event
   * first, and a true result means sendTopic is not called for that server. Otherwise the
   * container goes to the scope that HAConstants.encodeScope builds from the server id.
   */
  private void handleOperation(String accountId, IContainer data, boolean realtime, List<String> destinationServerIds)
  {
    // The message, including data.toJsonString(), is built by string concatenation before debug is
    // called, so the JSON is produced on every call whatever the log level.
    ZELog.ha.debug("ha replica producer: account " + accountId +
                       " container " + data.toJsonString() + " to " + String.join(", ", destinationServerIds)
    );
    destinationServerIds
      .forEach(
        server -> {
          // The || short-circuits, so when realtime is false the handler call never happens.
          if (!realtime || !internalSetAccountDestinationHandler.registerEventForInitializingAccount(server,
                                                                                                      accountId,
                                                                                                      data
          ))
          {
            clusterAccessor.sendTopic(
              HAConstants.encodeScope(server),
              accountId,
              data
            );
          }
        }
      );
  }

  /**
   * Single-method interfaces, so lambdas can implement them: one yields one item id from an op,
   * the other a HAMultiItem.Data with the mailbox id, several item ids and a type byte.
   */
  public interface ItemIdExtractor
  {
    int extract(RedoableOp redoableOp);
  }

  public interface MultiItemIdExtractor
  {
    HAMultiItem.Data extract(RedoableOp redoableOp);
  }

  /**
   * Non-static inner class, so it reads the producer's fields and calls its handleOperation;
   * implementing all three listener interfaces lets one object serve every manager.
   */
  public class ChangesListener implements RedoLogListener,
                                           DeviceDbListenerManager.DeviceDbListener,
                                           DataSourceItemListenerManager.DataSourceItemChangesListener
  {
    /**
     * Chooses a factory builder by op code and supplies, where needed, a lambda that pulls item
     * ids out of the op's serialized fields. An empty Optional means the op is not replicated.
     */
    private Optional<IContainer> buildZimbraMessage(RedoableOp redoableOp)
    {
      switch (Operation.fromOperationCode(redoableOp.getOpCode())) {
        // Every op in this group yields Optional.empty, as does the default branch, so none of
        // them reach handleOperation.
        case INDEX_DEFERRED_ITEMS:
        case LOCK_ITEM:
        case UNLOCK_ITEM:
        case DOWNLOAD:
        case PREVIEW:
        case WATCH:
        case UNWATCH:
        case EXPIRE_ACCESS:
        case SET_DISABLE_ACTIVE_SYNC:
        case SET_WEB_OFFLINE_SYNC_DAYS:
        case TRACK_SYNC:
        case CREATE_VOLUME:
        case MODIFY_VOLUME:
        case DELETE_VOLUME:
        case SET_CURRENT_VOLUME:
        case MOVE_BLOBS:
        case STORE_INCOMING_BLOB:
        case INDEX_ITEM:
        case REINDEX_MAILBOX:
        case PURGE_OLD_MESSAGES:
        case DELETE_MAILBOX:
        case BACKUP_MAILBOX:
        case CREATE_MAILBOX:
        case ABORT_TXN:
        case ROLLOVER:
        case COMMIT_TXN:
        case CHECKPOINT:
        case DELETE_CONFIG:
        case SKIP:
        case RENAME_TAG:
        case CREATE_LINK:
        case CREATE_COMMENT:
        case PURGE_REVISION:
        case CREATE_CHAT:
        case SAVE_CHAT:
        case FIX_CALENDAR_ITEM_TIME_ZONE:
        case TRACK_IMAP:
        case SAVE_WIKI:
        case SAVE_DOCUMENT:
        case ADD_DOCUMENT_REVISION:
        case SET_SUBSCRIPTION_DATA:
        case CREATE_NOTE:
        case EDIT_NOTE:
        case REPOSITION_NOTE:
        case EMPTY_FOLDER:
        case IMAP_COPY_ITEM:
          return Optional.empty();
        case SET_ITEM_TAGS:
          return operationFactory.buildSetItemTagsContainer(redoableOp);
        case ALTER_ITEM_TAG:
          return operationFactory.buildAlterItemTagContainer(redoableOp);
        case SET_CONFIG:
          return operationFactory.buildSetMailboxConfigMessage(redoableOp);
        case RECOVER_ITEM:
        case COPY_ITEM:
          // Registers a reader that stores the Byte at field 2 as the item type. The reader at
          // field 5 receives an entry count and, from inside its callback, registers skips and id
          // readers for the fields that follow before extraction reaches them.
          return operationFactory.buildGenericMultiItemContainer(
            redoableOp,
            (op) ->
            {
              List<Integer> ids = new ArrayList<>();
              RedoLogOutput.Reader<Integer> idReader = (pos, read) -> ids.add(read);

              // Starts at -1, so the Data carries -1 when field 2 is never written.
              AtomicReference<Byte> type = new AtomicReference<>((byte) -1);

              final RedoLogOutput redoLogOutput = new RedoLogOutput()
                      .addReader(2, (pos,read)-> type.set((Byte) read));

              try {
                // each entry is three fields; only the middle one is the item id
                op.extractData(redoLogOutput.addReader(5, (pos, read) -> {
                  // Worked example: a count of 2 at position 5 gives i = 1 and 4, so positions 6,
                  // 8, 9 and 11 are skipped and 7 and 10 are read as ids. A count of 0 leaves ids
                  // empty.
                  for(int i = 1; i <= ((Integer) read*3); i += 3) {
                    redoLogOutput.addSkip(pos + i);
                    redoLogOutput.addReader(pos + i + 1, idReader);
                    redoLogOutput.addSkip(pos + i + 2);
                  }
                }));
              }
              catch (Exception e) {
                // extractData throws checked exceptions, which this lambda cannot declare, so they
                // are wrapped.
                throw new RuntimeException(e);
              }

              return new HAMultiItem.Data(redoableOp.getMailboxId(), ids, type.get());
            }
          );
        case DELETE_ITEM_FROM_DUMPSTER:
          // The reader added without a position receives a count and adds id readers for the next
          // count positions. A count of 3 at position p reads p+1, p+2 and p+3. No type field is
          // read, so the type is -1.
          return operationFactory.buildDeleteFromDumpsterContainer(
            redoableOp, op -> {
              List<Integer> ids = new ArrayList<>();
              RedoLogOutput.Reader<Integer> idReader = (pos, read) -> ids.add(read);
              final RedoLogOutput redoLogOutput = new RedoLogOutput();
              try {
                op.extractData(redoLogOutput.addReader((pos, read) -> {
                  for(int
                      i = 1;
                      i <= (Integer) read;
                      i++) {
                    redoLogOutput.addReader(pos + i, idReader);
                  }
                }));
              }
              catch (Exception e) {
                throw new RuntimeException(e);
              }
              return new HAMultiItem.Data(redoableOp.getMailboxId(), ids, (byte) -1);
            }
          );
        case RENAME_MAILBOX:
          return operationFactory.buildRenameMailboxContainer(redoableOp);
        case PURGE_IMAP_DELETED:
          return operationFactory.buildPurgeImapDeletedContainer(redoableOp);
        case SET_FOLDER_URL:
          return operationFactory.buildSetFolderUrlContainer(redoableOp);
        case ICAL_REPLY:
          return operationFactory.buildGenericSingleItemContainer(
                  redoableOp,
                  op -> {
                    // Field 1 is read as a string and parsed as Metadata, and its "u" entry
                    // (default "") becomes the uuid. The uuid is then looked up in the op's
                    // mailbox under the op's context, and the found item's id is the single item
                    // id.
                    AtomicReference<String> uuid = new AtomicReference<>();
                    try {
                      op.extractData(new RedoLogOutput().addReader(1, (p, r) -> uuid.set(new Metadata((String) r).get("u", ""))));
                    }
                    catch (Exception e) {
                      throw new RuntimeException(e);
                    }
                    return mailboxManager
                            .getMailboxById(redoableOp.getMailboxId())
                            .getItemByUuId(
                                    redoableOp.getOperationContext(),
                                    uuid.get(),
                                    (byte) 11,
                                    false
                            )
                            .getId();
                  }
          );
        case SET_IMAP_UID:
          return operationFactory.buildGenericMultiItemContainer(
                  redoableOp,
                  op -> {
                    List<Integer> ids = new ArrayList<>();
                    RedoLogOutput.Reader<Integer> idReader = (pos, read) -> ids.add(read);
                    RedoLogOutput redoLogOutput = new RedoLogOutput();
                    // Readers are registered before extraction starts. Each counted entry spans
                    // two fields, the first an id: a count of 2 at position p reads p+1 and p+3
                    // and skips p+2 and p+4.
                    redoLogOutput.addReader((pos, read) -> {
                      for (int i = 1; i <= (Integer) read * 2; i += 2) {
                        redoLogOutput.addReader(pos + i, idReader);
                        redoLogOutput.addSkip(pos + i + 1);
                      }
                    });
                    try {
                        redoableOp.extractData(redoLogOutput);
                    } catch (Exception e) {
                      throw new RuntimeException(e);
                    }
                    return new HAMultiItem.Data(redoableOp.getMailboxId(), ids, (byte) -1);
                  }
          );
        case CREATE_CONTACT:
        case MODIFY_CONTACT:
        case CREATE_MOUNTPOINT:
        case MODIFY_INVITE_FLAG:
        case MODIFY_INVITE_PARTSTAT:
        case CREATE_INVITE:
        case SET_CALENDAR_ITEM:
        case GRANT_ACCESS:
        case REVOKE_ACCESS:
        case SET_PERMISSIONS:
        case RENAME_FOLDER:
        case RENAME_ITEM:
        case DISMISS_CALENDAR_ITEM_ALARM:
        case FIX_CALENDAR_ITEM_END_TIME:
        case FIX_CALENDAR_ITEM_TZ:
        case DATE_ITEM:
        case SET_FOLDER_DEFAULT_VIEW:
        case SET_CUSTOM_DATA:
        case FIX_CALENDAR_ITEM_PRIORITY:
        case ENABLE_SHARED_REMINDER:
        case SNOOZE_CALENDAR_ITEM_ALARM:
        case REFRESH_MOUNTPOINT:
          // All of these ops take their single item id from field 0 through ItemIdReader.
          return operationFactory.buildGenericSingleItemContainer(
            redoableOp,
            (op) -> new ItemIdReader(0).getItemId(op)
          );
        case RENAME_ITEM_PATH:
          return operationFactory.buildGenericMultiItemContainer(
            redoableOp,
            (op) ->
            {
              try {
                // The path's folder ids come first and the item id from field 0 is appended last:
                // folder ids [5, 7] and item 42 give [5, 7, 42].
                int[] itemIds = new RenameItemPath(op).getFolderIds();
                int itemId = new ItemIdReader(0).getItemId(op);
                List<Integer> toReturn = new ArrayList<>(itemIds.length);
                for (int id : itemIds) {
                  toReturn.add(id);
                }
                toReturn.add(itemId);

                AtomicReference<Byte> type = new AtomicReference<>((byte) -1);

                // The anonymous subclass sees every byte the op writes, so type ends up holding
                // the last one written, or -1 if none is written.
                op.extractData(new RedoLogOutput(){
                  public void writeByte(byte v) {
                    type.set(v);
                  }
                });
                return new HAMultiItem.Data(redoableOp.getMailboxId(), toReturn, type.get());
              }
              catch (Exception e) {
                throw new RuntimeException(e);
              }
            }
          );
        case RENAME_FOLDER_PATH:
          return operationFactory.buildGenericMultiItemContainer(
            redoableOp,
            (op) ->
            {
              // Same id assembly as RENAME_ITEM_PATH, but the type is fixed at 1 and no bytes are
              // captured.
              int[] itemIds = new RenameItemPath(op).getFolderIds();
              int itemId = new ItemIdReader(0).getItemId(op);
              List<Integer> toReturn = new ArrayList<>(itemIds.length);
              for (int id : itemIds) {
                toReturn.add(id);
              }
              toReturn.add(itemId);

              return new HAMultiItem.Data(redoableOp.getMailboxId(), toReturn, (byte) 1);
            }
          );
        case SET_RETENTION_POLICY:
          return operationFactory.buildGenericSingleItemContainer(
            redoableOp,
            (op) -> new ItemIdReader(1).getItemId(op)
          );
        case CREATE_TAG:
          // The tag id comes from the CreateTag parser rather than from a positional reader.
          return operationFactory.buildCreateTagContainer(
            redoableOp,
            (op) -> new CreateTag(op).getTagId()
          );
        case CREATE_MESSAGE:
        case SAVE_DRAFT:
          return operationFactory.buildGenericSingleItemContainer(
            redoableOp,
            (op) -> new CreateMessage(op).getMessageId()
          );
        case CREATE_FOLDER:
          return operationFactory.buildGenericSingleItemContainer(
              redoableOp,
              (op) -> new CreateFolder(op).getFolderId()
          );
        case CREATE_SAVED_SEARCH:
          return operationFactory.buildGenericSingleItemContainer(
            redoableOp,
            (op) -> new CreateSavedSearch(op).getSearchId()
          );
        case MODIFY_SAVED_SEARCH:
          return operationFactory.buildModifySavedSearchContainer(redoableOp);
        case COLOR_ITEM:
          return operationFactory.buildColorItemContainer(redoableOp);
        case DELETE_ITEM:
          return operationFactory.buildDeleteItemContainer(redoableOp);
        case MOVE_ITEM:
          // Field 1 supplies the type byte. When the Boolean at field 3 is true, position 4 is
          // marked to be skipped. The position-less reader then receives a count and reads that
          // many following positions as ids: a count of 2 at p reads p+1 and p+2.
          return operationFactory.buildGenericMultiItemContainer(
            redoableOp,
            (op) -> {
              List<Integer> ids = new ArrayList<>();
              RedoLogOutput.Reader<Integer> idReader = (pos, read) -> ids.add(read);
              AtomicReference<Byte> type = new AtomicReference<>((byte) -1);
              RedoLogOutput redoLogOutput = new RedoLogOutput();
              redoLogOutput
                .addReader(1, (pos, read) -> type.set((Byte) read))
                .addReader(3, (pos, read) -> {
                  if ((Boolean) read) {
                    redoLogOutput.addSkip(pos + 1);
                  }
                })
                .addReader((pos, read) -> {
                  for (
                    int
                    i = 1;
                    i <= (Integer) read;
                    i++) {
                    redoLogOutput.addReader(pos + i, idReader);
                  }
                });
              try {
                op.extractData(redoLogOutput);
              }
              catch (Exception e) {
                throw new RuntimeException(e);
              }
              return new HAMultiItem.Data(redoableOp.getMailboxId(), ids, type.get());
            }
          );
        case CREATE_FOLDER_PATH:
          return operationFactory.buildGenericMultiItemContainer(
            redoableOp,
            op -> {
              // Every folder id the CreateFolderPath parser returns is kept in order, with the
              // type fixed at 1.
              int[] folderIds = new CreateFolderPath(op).getFolderIds();
              List<Integer> toReturn = new ArrayList<>(folderIds.length);
              for (int folderId : folderIds) {
                toReturn.add(folderId);
              }
              return new HAMultiItem.Data(redoableOp.getMailboxId(), toReturn, (byte) 1);
            }
          );
        default:
          return Optional.empty();
      }
    }

    @Override
    public void commit(RedoableOp redoableOp)
    {
      // An op whose mailbox no longer exists is dropped without logging.
      String accountId;
      try {
        accountId = mailboxManager.getMailboxData(redoableOp.getMailboxId()).getAccountId();
      }
      catch (NoSuchMailboxException e) {
        return;
      }
      // Ops on accounts for which this server is itself listed as a replica are not forwarded.
      if (replicaDataAccessor.isReplicaServerForAccount(provisioning.getLocalServer().getId(), accountId)) {
        return;
      }

      // begin is inside the try, so the finally block still ends the context if assertAccountById
      // throws. The context is frozen only after the mailbox id, account and operation name are
      // set.
      try {
        CurrentZeLogContext
          .begin()
          .set("mid", String.valueOf(redoableOp.getMailboxId()))
          .setAccount(provisioning.assertAccountById(accountId))
          .setOperationName("replica")
          .freeze();
        ZELog.ha.debug(String.format("Received operation %s",Operation.fromOperationCode(redoableOp.getOpCode()).name()));
        // Try captures any exception thrown while building and logs it with its stack text instead
        // of throwing back to the redo log caller. An empty Optional sends nothing, and an empty
        // container is only logged. The lambda returns null, so the mapped result is discarded.
        Try.of(() -> buildZimbraMessage(redoableOp))
           .map(optionalAction -> optionalAction.map(action -> {
             if (action.isEmpty()) {
               ZELog.ha.debug(
                 "Empty container creating message for operation " + Operation.fromOperationCode(redoableOp.getOpCode())
                                                                              .name());
             }
             else {
               handleOperation(accountId, action);
             }
             return null;
           }))
          .ifFailure(e -> ZELog.ha.err("Exception creating message for operation "+ Operation.fromOperationCode(redoableOp.getOpCode()).name()+
                                               "\n" + ZEUtils.exceptionToString(e)));
      }
      finally {
        CurrentZeLogContext.end();
      }
    }

    private void sendDeviceMessage(byte dbAction,
                                   IContainer container)
    {
      // The mailbox id comes from the container's "mailbox_id" entry cast to Long. Unlike commit,
      // no exception is caught around this lookup.
      String accountId = mailboxManager.getMailboxData((Long) container.get("mailbox_id")).getAccountId();
      if (replicaDataAccessor.isReplicaServerForAccount(provisioning.getLocalServer().getId(), accountId)) {
        return;
      }

      try {
        CurrentZeLogContext
          .begin()
          .setAccount(provisioning.assertAccountById(accountId))
          .setOperationName("replica")
          .freeze();
        ZELog.ha.debug("Received operation db device op " + dbAction);
        // Same build, check and send pattern as commit, but with buildDbDeviceMessage and the
        // action code.
        Try.of(() -> operationFactory.buildDbDeviceMessage(dbAction, container))
            .map(optionalAction -> optionalAction.map(action -> {
              if (action.isEmpty()) {
                ZELog.ha.debug(
                  "Empty container creating db device message for operation " + dbAction);
              }
              else {
                handleOperation(accountId, action);
              }
              return null;
            }))
            .ifFailure(e -> ZELog.ha.err("Exception creating message for operation "+ dbAction+
                "\n" + ZEUtils.exceptionToString(e)));
      }
      finally {
        CurrentZeLogContext.end();
      }
    }

    @Override
    public void OnInsert(IContainer result)
    {
      // Each device callback passes its own action code to buildDbDeviceMessage: 1 for insert, 2
      // for update and 0 for delete.
      sendDeviceMessage((byte)1, result);
    }

    @Override
    public void OnUpdate(IContainer result)
    {
      sendDeviceMessage((byte)2, result);
    }

    @Override
    public void OnDelete(IContainer result)
    {
      sendDeviceMessage((byte)0, result);
    }

    /**
     * Receives the account id directly, so there is no mailbox lookup. The replica check, log
     * context and send logic match commit.
     */
    @Override
    public void onUpdate(String accountId, IContainerList<IContainer> dataSourceItems) {
      if (replicaDataAccessor.isReplicaServerForAccount(provisioning.getLocalServer().getId(), accountId)) {
        return;
      }
      try {
        CurrentZeLogContext
            .begin()
            .setAccount(provisioning.assertAccountById(accountId))
            .setOperationName("replica")
            .freeze();
        ZELog.ha.debug("Received data source update for account "+accountId);
        Try.of(() -> operationFactory.buildDataSourceItem(accountId, dataSourceItems))
            .map(optionalAction -> optionalAction.map(action -> {
              if (action.isEmpty()) {
                ZELog.ha.debug(
                    "Empty container creating data source item message for account " + accountId);
              } else {
                handleOperation(accountId, action);
              }
              return null;
            })).ifFailure(e -> ZELog.ha.err("Exception creating message for data source item account "+
                accountId +"\n" + ZEUtils.exceptionToString(e)));
      }
      finally {
        CurrentZeLogContext.end();
      }
    }
  }

  /**
   * Returns the same accessor that handleOperation uses for sendTopic.
   */
  public IClusterAccessor getClusterAccessor() {
    return clusterAccessor;
  }

  /**
   * A reader for one field position that keeps the last value delivered there.
   */
  static class ItemIdReader implements RedoLogOutput.Reader<Integer> {
    private final int position;
    ItemIdReader(int position) {
      this.position = position;
    }
    /**
     * Starts null and is overwritten on each read. It stays null if the op never writes that
     * position, and it is never reset, so every call site creates a new reader.
     */
    Integer itemId = null;
    @Override
    public void read(int pos, Integer read) {
      itemId = read;
    }

    public Integer getItemId(RedoableOp op) {
      try {
        // Registers itself at its position on a fresh RedoLogOutput and runs the extraction, so
        // itemId is set by the time extractData returns. Checked exceptions are wrapped.
        op.extractData(new RedoLogOutput().addReader(this.position, this));
        return itemId;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
}
