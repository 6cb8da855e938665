/*
 * Dispatches drive requests, given as JSON payloads, to DriveOperation instances keyed by the
 * request's "type" string, which populate fills through register. The public execute parses the
 * payload, picks the operation, then either runs it on the caller's thread or submits it to a pool
 * of ten threads, tracking each submitted task in a bounded cache as CREATED, RUNNING and
 * COMPLETED. The protected execute turns operation failures into ErrorResponse messages and sends
 * a closing ResponseEnd through the session manager whenever the request carries a request id.
 * Requests arriving before populate find the map empty and are only logged and resolved as
 * success. shutdownThreadsAndClearQueue discards queued work, stops the pool, replaces it and
 * empties the cache.
 */
package com.jalretia.modules.drive;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.PapiHandlerPopulator;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.operations.DriveCopyOperation;
import com.jalretia.modules.drive.operations.DriveCreateFolderOperation;
import com.jalretia.modules.drive.operations.DriveDeleteOperation;
import com.jalretia.modules.drive.operations.DriveDeleteVersionOperation;
import com.jalretia.modules.drive.operations.DriveGetACLOperation;
import com.jalretia.modules.drive.operations.DriveGetChatAttachmentInfoOperation;
import com.jalretia.modules.drive.operations.DriveGetLinkOperation;
import com.jalretia.modules.drive.operations.DriveInitAccountSessionOperation;
import com.jalretia.modules.drive.operations.DriveInitLinkSessionOperation;
import com.jalretia.modules.drive.operations.DriveListCountOperation;
import com.jalretia.modules.drive.operations.DriveListOperation;
import com.jalretia.modules.drive.operations.DriveListRootOperation;
import com.jalretia.modules.drive.operations.DriveListVersionsOperation;
import com.jalretia.modules.drive.operations.DriveMarkForDeletionOperation;
import com.jalretia.modules.drive.operations.DriveMoveOperation;
import com.jalretia.modules.drive.operations.DriveNodeDetailsOperation;
import com.jalretia.modules.drive.operations.DriveOperation;
import com.jalretia.modules.drive.operations.DrivePurgeVersionsOperation;
import com.jalretia.modules.drive.operations.DriveRemoveLinkOperation;
import com.jalretia.modules.drive.operations.DriveRemoveShareOperation;
import com.jalretia.modules.drive.operations.DriveRestoreVersionAsCurrentOperation;
import com.jalretia.modules.drive.operations.DriveSearchOperation;
import com.jalretia.modules.drive.operations.DriveSharedWithOperation;
import com.jalretia.modules.drive.operations.DriveStarOperation;
import com.jalretia.modules.drive.operations.DriveUnMarkForDeletionOperation;
import com.jalretia.modules.drive.operations.DriveUpdateInfoOperation;
import com.jalretia.modules.drive.operations.DriveUpdateVersionOperation;
import com.jalretia.modules.drive.operations.DriveUploadAttachmentOperation;
import com.jalretia.modules.drive.operations.DriveUploadEmailAttachmentAsNodeWebsocketOperation;
import com.jalretia.modules.drive.operations.DriveUpsertLinkOperation;
import com.jalretia.modules.drive.operations.DriveUpsertShareOperation;
import com.jalretia.modules.drive.operations.DriveUserDetailsOperation;
import com.jalretia.modules.drive.papi.DriveDeleteBriefcaseHandler;
import com.jalretia.modules.drive.papi.DriveImportHandler;
import com.jalretia.modules.drive.server.DriveSessionManager;
import com.jalretia.modules.drive.utils.DriveReporter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.openzal.zal.lib.Clock;

/**
 * Bound as a singleton, so the operation map, the tracking cache and the thread pool are shared by
 * every request that reaches this executor.
 */
@Singleton
public class DriveOperationExecutor implements PapiHandlerPopulator
{
  /**
   * Carries every ErrorResponse and ResponseEnd sent by the protected execute; sendError instead
   * hands it to DriveUser.send.
   */
  private final DriveSessionManager                                                mDriveSessionManager;
  private final DriveInitAccountSessionOperation                                   mDriveInitAccountSession;
  private final DriveInitLinkSessionOperation                                      mDriveInitLinkSession;
  private final DriveNodeDetailsOperation                                          mDriveNodeDetailsOperation;
  private final DriveCopyOperation                                                 mDriveCopyHandler;
  private final DriveCreateFolderOperation                                         mDriveCreateFolderHandler;
  private final DriveListOperation                                                 mDriveListHandler;
  private final DriveListRootOperation                                             mDriveListRootHandler;
  private final DriveMoveOperation                                                 mDriveMoveHandler;
  private final DriveMarkForDeletionOperation                                      mDriveMarkForDeletionHandler;
  private final DriveUnMarkForDeletionOperation                                    mDriveUnmarkForDeletionHandler;
  private final DriveDeleteOperation                                               mDriveDeleteHandler;
  private final DriveUserDetailsOperation                                          mDriveUserDetailsHandler;
  private final DriveListCountOperation                                            mDriveListCountHandler;
  private final DriveUpdateInfoOperation                                           mDriveUpdateInfoHandler;
  private final DriveGetACLOperation                                               mDriveGetACLHandler;
  private final DriveUpsertLinkOperation                                           mDriveUpsertLinkHandler;
  private final DriveGetLinkOperation                                              mDriveGetLinkHandler;
  private final DriveRemoveLinkOperation                                           mDriveRemoveLinkHandler;
  private final DriveUpsertShareOperation                                          mDriveUpsertShareHandler;
  private final DriveRemoveShareOperation                                          mDriveRemoveShareHandler;
  private final DriveSearchOperation                                               mDriveSearchHandler;
  /**
   * Receives failures only when the user is a DriveZimbraAccount; other DriveUser kinds are never
   * reported here.
   */
  private final DriveReporter                                                      mDriveReporter;
  private final DriveStarOperation                                                 mDriveStarHandler;
  private final DriveSharedWithOperation                                           mDriveSharedWithHandler;
  private final DriveListVersionsOperation                                         mDriveListVersionsOperation;
  private final DriveImportHandler                                                 mDriveImportOperation;
  private final DriveDeleteBriefcaseHandler                                        mDriveDeleteBriefcaseOperation;
  /**
   * Used by handle to turn the authenticated PAPI account into the DriveZimbraAccount that
   * requests run as.
   */
  private final DriveUserFactory                                                   mDriveUserFactory;
  private final DriveUploadEmailAttachmentAsNodeWebsocketOperation                 mDriveUploadEmailAttachmentAsNodeWebsocketOperation;
  private final DriveUploadAttachmentOperation                                     mDriveUploadAttachmentOperation;

  /**
   * Maps an exact, case-sensitive "type" value to its operation; written by register and read on
   * every execute, and a repeated action name replaces the earlier operation.
   */
  private final HashMap<String, DriveOperation>                                    mOperations;

  private final DriveDeleteVersionOperation                                        mDriveDeleteVersionOperation;
  private final DrivePurgeVersionsOperation mDrivePurgeVersionsOperation;
  private final DriveRestoreVersionAsCurrentOperation                              mDriveRestoreVersion;
  private final DriveUpdateVersionOperation                                         mDriveUpdateVersionOperation;

  private final DriveGetChatAttachmentInfoOperation                                mDriveGetChatAttachmentInfoOperation;
  /**
   * Tracks asynchronously submitted tasks by a random UUID; with the library's default weight of
   * one per entry it keeps at most 500 entries and evicts the least recently used beyond that.
   */
  private final ConcurrentLinkedHashMap<String, Container>                         mRunningOperationsCache;

  /**
   * Serves as both the core and maximum pool size and as the base of the cache's concurrency
   * level.
   */
  private final static int         sMAX_THREADS_NUMBER = 10;
  /**
   * Supplies the "timestamp" values stored in cache entries, which getRunningOperations reads back
   * as epoch milliseconds.
   */
  private final        Clock       mClock;
  /**
   * Not final because initThreadPool replaces the queue and pool after a shutdown; the queue
   * reference is kept so it can be cleared and its size logged.
   */
  private              LinkedBlockingQueue<Runnable> mThreadQueue;
  private              ThreadPoolExecutor mThreadPool;

  /**
   * Only stores the injected operations; nothing is dispatchable until populate registers them.
   * The cache and the first thread pool are built here.
   */
  @Inject
  public DriveOperationExecutor(
    DriveSessionManager driveSessionManager,
    DriveInitAccountSessionOperation driveInitAccountSession,
    DriveInitLinkSessionOperation driveInitLinkSession,
    DriveNodeDetailsOperation driveNodeDetailsOperation,
    DriveCreateFolderOperation driveCreateFolderHandler,
    DriveListOperation driveListHandler,
    DriveListRootOperation driveListRootHandler,
    DriveCopyOperation driveCopyHandler,
    DriveMoveOperation driveMoveHandler,
    DriveMarkForDeletionOperation driveMarkForDeletionHandler,
    DriveUnMarkForDeletionOperation driveUnmarkForDeletionHandler,
    DriveDeleteOperation driveDeleteHandler,
    DriveUserDetailsOperation driveUserDetailsHandler,
    DriveListCountOperation driveListCountHandler,
    DriveUpdateInfoOperation driveUpdateInfoHandler,
    DriveGetACLOperation driveGetACLHandler,
    DriveUpsertLinkOperation driveUpsertLinkHandler,
    DriveGetLinkOperation driveGetLinkHandler,
    DriveRemoveLinkOperation driveRemoveLinkHandler,
    DriveUpsertShareOperation driveUpsertShareHandler,
    DriveRemoveShareOperation driveRemoveShareHandler,
    DriveSearchOperation driveSearchHandler,
    DriveReporter driveReporter,
    DriveStarOperation driveStarHandler,
    DriveSharedWithOperation driveSharedWithHandler,
    DriveListVersionsOperation driveListVersionsOperation,
    DriveImportHandler driveImportOperation,
    DriveDeleteBriefcaseHandler driveDeleteBriefcaseOperation,
    DriveUserFactory driveUserFactory,
    DriveUploadAttachmentOperation driveUploadAttachmentOperation,
    DrivePurgeVersionsOperation drivePurgeVersionsOperation,
    DriveDeleteVersionOperation driveDeleteVersionOperation,
    DriveRestoreVersionAsCurrentOperation driveRestoreVersion,
    DriveUpdateVersionOperation driveUpdateVersionOperation,
    DriveUploadEmailAttachmentAsNodeWebsocketOperation driveUploadEmailAttachmentAsNodeWebsocketOperation,
    DriveGetChatAttachmentInfoOperation driveGetChatAttachmentInfoOperation,
    Clock clock )
  {
    mDriveSessionManager = driveSessionManager;
    mDriveInitAccountSession = driveInitAccountSession;
    mDriveInitLinkSession = driveInitLinkSession;
    mDriveNodeDetailsOperation = driveNodeDetailsOperation;
    mDriveCopyHandler = driveCopyHandler;
    mDriveCreateFolderHandler = driveCreateFolderHandler;
    mDriveListHandler = driveListHandler;
    mDriveListRootHandler = driveListRootHandler;
    mDriveMoveHandler = driveMoveHandler;
    mDriveMarkForDeletionHandler = driveMarkForDeletionHandler;
    mDriveUnmarkForDeletionHandler = driveUnmarkForDeletionHandler;
    mDriveDeleteHandler = driveDeleteHandler;
    mDriveUserDetailsHandler = driveUserDetailsHandler;
    mDriveListCountHandler = driveListCountHandler;
    mDriveDeleteVersionOperation = driveDeleteVersionOperation;
    mDriveUpdateInfoHandler = driveUpdateInfoHandler;
    mDriveGetACLHandler = driveGetACLHandler;
    mDriveUpsertLinkHandler = driveUpsertLinkHandler;
    mDriveGetLinkHandler = driveGetLinkHandler;
    mDriveRemoveLinkHandler = driveRemoveLinkHandler;
    mDriveUpsertShareHandler = driveUpsertShareHandler;
    mDriveRemoveShareHandler = driveRemoveShareHandler;
    mDriveSearchHandler = driveSearchHandler;
    mDriveReporter = driveReporter;
    mDriveStarHandler = driveStarHandler;
    mDriveSharedWithHandler = driveSharedWithHandler;
    mDriveListVersionsOperation = driveListVersionsOperation;
    mDriveImportOperation = driveImportOperation;
    mDriveDeleteBriefcaseOperation = driveDeleteBriefcaseOperation;
    mDrivePurgeVersionsOperation = drivePurgeVersionsOperation;
    mDriveUserFactory = driveUserFactory;
    mDriveRestoreVersion = driveRestoreVersion;
    mDriveUpdateVersionOperation = driveUpdateVersionOperation;
    mDriveUploadEmailAttachmentAsNodeWebsocketOperation =  driveUploadEmailAttachmentAsNodeWebsocketOperation;
    mDriveUploadAttachmentOperation = driveUploadAttachmentOperation;
    mDriveGetChatAttachmentInfoOperation = driveGetChatAttachmentInfoOperation;
    mOperations = new HashMap<>();

    mClock = clock;
    // Concurrency level works out to 10 + 10 / 10 = 11, one above the number of pool threads that
    // update the cache.
    mRunningOperationsCache = new ConcurrentLinkedHashMap.Builder<String, Container>()
      .initialCapacity(5)
      .maximumWeightedCapacity(500L)
      .concurrencyLevel(DriveOperationExecutor.sMAX_THREADS_NUMBER + (DriveOperationExecutor.sMAX_THREADS_NUMBER / 10))
      .build();
    initThreadPool();
  }

  /**
   * Later calls with the same action overwrite the earlier mapping.
   */
  public void register( String action, DriveOperation driveOperation )
  {
    mOperations.put( action, driveOperation );
  }

  /**
   * Used only for failures while parsing or dispatching a payload; the error is the throwable's
   * message as a plain string, unlike the structured container the protected execute sends.
   */
  private void sendError( DriveUser driveUser, Optional<DriveRequestId> requestId, Throwable t )
  {
    Container response = new ContainerImpl();
    response.putString( "type", "ErrorResponse" );
    response.putString( "error", t.getMessage() );
    driveUser.send( mDriveSessionManager, response, requestId );
  }

  private void initThreadPool() {
    mThreadQueue = new LinkedBlockingQueue<>();
    // Core and maximum are both 10 and the queue is unbounded, so the pool never grows past ten
    // threads: extra tasks wait in the queue, and execute rejects work only after the pool is shut
    // down.
    mThreadPool = new ThreadPoolExecutor(DriveOperationExecutor.sMAX_THREADS_NUMBER, DriveOperationExecutor.sMAX_THREADS_NUMBER, 45, TimeUnit.SECONDS, mThreadQueue);
    // Lets even the ten core threads exit after 45 idle seconds, so an idle pool holds no threads.
    mThreadPool.allowCoreThreadTimeOut(true);
  }

  /**
   * Submits the payload asynchronously and answers the PAPI call with ok at once, without waiting;
   * results reach the user through the session manager. A RejectedExecutionException thrown by a
   * stopped pool propagates out of this method.
   */
  public ZEPAPIResponse handle( ZEPAPIContext context )
  {
    DriveZimbraAccount driveUser = mDriveUserFactory.createFromZimbraAccount( context.getAuthAccount() );
    String payload = context.createJSON().toString();
    execute( driveUser, payload );

    return new ZEPAPIResponse().setOk();
  }

  /**
   * Defaults to asynchronous execution on the pool.
   */
  public Future<Void,RuntimeException> execute( DriveUser driveUser, String payload )
  {
    return execute ( driveUser, payload , true);
  }

  /**
   * Parse and lookup failures yield a failed promise; in async mode the promise completes only
   * when a pool thread finishes the task, while in sync mode it is already complete on return.
   */
  public Future<Void,RuntimeException> execute( DriveUser driveUser, String payload, boolean async)
  {
    Promise<Void, RuntimeException> promise = new Promise<>(RuntimeException.class);
    Container request = null;
    Container requestContainer;
    DriveOperation operation;
    try
    {
      ZELog.drive.debug("client request: " + payload);
      // If parsing throws, request stays null, so the catch below reports and logs but sends no
      // error response because no request id can be built.
      request = ZEUtils.buildContainer( payload );
      requestContainer = request;

      if( !requestContainer.has( "requestedApiVersion" ) )
      {
        // Requests without an explicit version are stamped with 7 before any operation reads them.
        requestContainer.putLong( "requestedApiVersion", 7 );
      }

      operation = mOperations.get( request.getString( "type" ) );
      // An unknown type is not an error for the caller: it is logged and the promise succeeds
      // without any response being sent.
      if( operation == null )
      {
        ZELog.drive.warn( "Unknown operation: " + payload );
        return promise.setSuccess(null);
      }
    }
    catch( Throwable t )
    {
      // Only DriveZimbraAccount users get the report, the log line and an error response; for
      // other users the failure is visible only through the returned promise.
      if( driveUser instanceof DriveZimbraAccount )
      {
        mDriveReporter.reportOperationExecutor( (DriveZimbraAccount)driveUser, payload, t );
        ZELog.drive.err( ZEUtils.exceptionToString( t ) );
        if( request != null )
        {
          sendError( driveUser, DriveRequestId.buildOptional( driveUser, request ), t );
        }
      }
      return promise.setFailure(t);
    }

    if (async) {
      // A stopped pool is reported by throwing directly, whereas a rejection from execute below
      // fails the promise instead.
      if (mThreadPool.isTerminating() || mThreadPool.isShutdown() || mThreadPool.isTerminated()) {
        throw new RejectedExecutionException("Drive ThreadPool out of service");
      }
      // Each submission gets its own random id, so identical payloads produce separate cache
      // entries.
      String operationId = UUID.randomUUID().toString();
      String operationType = request.getString("type");
      Container createdOperation = new ContainerImpl();
      createdOperation.putLong("timestamp", mClock.now());
      createdOperation.putString("operationType", operationType);
      createdOperation.putString("status", "CREATED");
      // Stored before submission, so a task queued behind ten busy threads is visible as CREATED,
      // though getRunningOperations filters it out.
      mRunningOperationsCache.put(operationId, createdOperation);

      Runnable command = () -> {
        // The entry may already be gone through LRU eviction or a shutdown clearing the cache; in
        // that case the status update is skipped and the entry is not re-added.
        Container runningOperation = mRunningOperationsCache.get(operationId);
        if (runningOperation != null) {
          createdOperation.putLong("timestamp", mClock.now());
          runningOperation.putString("status", "RUNNING");
          mRunningOperationsCache.put(operationId, runningOperation);
        }

        // Failures thrown by the operation are caught and answered inside this call, so the
        // promise below is normally set to success even when the operation failed.
        execute(operation, driveUser, requestContainer);

        // The promise completes before the COMPLETED status is written, so a caller reacting to it
        // can still briefly see RUNNING in the cache.
        promise.setSuccess(null);

        runningOperation = mRunningOperationsCache.get(operationId);
        if (runningOperation != null) {
          createdOperation.putLong("timestamp", mClock.now());
          runningOperation.putString("status", "COMPLETED");
          mRunningOperationsCache.put(operationId, runningOperation);
        }
      };

      try {
        // A rejection is not rethrown to the caller; it fails the returned promise.
        mThreadPool.execute(command);
      } catch (RejectedExecutionException exception) {
        ZELog.drive.warn("[DriveOperationExecutor]: ThreadPool is not available to accept operations. The operation is rejected.");
        // Drops the CREATED entry so the rejected task never appears among tracked operations.
        mRunningOperationsCache.remove(operationId);
        promise.setFailure(exception);
      }
    } else {
      // Runs on the caller's thread; as in the async path, operation failures are answered inside
      // this call rather than failing the promise.
      execute(operation, driveUser, requestContainer);

      promise.setSuccess(null);
    }

    return promise;
  }

  /**
   * Runs one operation and answers failures itself: DriveException is reported and answered only
   * when a request id exists, DriveError is answered unconditionally, and any other Throwable is
   * reported, logged and answered wrapped in a DriveException. The finally block then closes the
   * exchange with a ResponseEnd whenever a request id exists.
   */
  protected void execute( DriveOperation operation, DriveUser driveUser, Container request )
  {
    Optional<DriveRequestId> requestId = Optional.empty();
    try
    {
      // Built inside the try, so if buildOptional throws, requestId stays empty and neither the
      // error nor the ResponseEnd carries an id.
      requestId = DriveRequestId.buildOptional( driveUser, request );
      operation.execute( driveUser, request, requestId );
    }
    catch( DriveException err )
    {
      if( driveUser instanceof DriveZimbraAccount )
      {
        mDriveReporter.reportOperationExecutor( (DriveZimbraAccount)driveUser, request.toJsonString(), err );
      }

      // Without a request id a DriveException produces no response at all, only the report.
      if( requestId.hasValue() )
      {
        Container errorResponse = new ContainerImpl();
        errorResponse.putString( "type", "ErrorResponse" );
        errorResponse.putContainer( "error", err.toContainer() );
        mDriveSessionManager.send( driveUser, errorResponse, requestId );
      }
    }
    catch( DriveError err )
    {
      Container errorResponse = new ContainerImpl();
      errorResponse.putString( "type", "ErrorResponse" );
      errorResponse.putContainer( "error", err.toContainer() );
      // Uses requestId, which is still empty when buildOptional itself threw.
      mDriveSessionManager.send( driveUser, errorResponse, requestId );
      // Returning here does not skip the finally block, so a ResponseEnd still follows the error
      // when a request id exists.
      return;
    }
    catch( Throwable t )
    {
      // Unlike the DriveException branch, this error response is sent even when requestId is
      // empty.
      if( driveUser instanceof DriveZimbraAccount )
      {
        mDriveReporter.reportOperationExecutor((DriveZimbraAccount) driveUser, request.toJsonString(), t);
      }
      ZELog.drive.err( ZEUtils.exceptionToString( t ) );

      Container errorResponse = new ContainerImpl();
      errorResponse.putString( "type", "ErrorResponse" );
      // Wrapping in DriveException gives unexpected exceptions the same error container shape as
      // expected ones.
      errorResponse.putContainer( "error", new DriveException( t ).toContainer() );
      mDriveSessionManager.send( driveUser, errorResponse, requestId );
    }
    finally
    {
      // Sent after success and after every caught failure, so a client with a request id can treat
      // ResponseEnd as the end of that request's messages.
      if( requestId.hasValue() )
      {
        Container responseEnd = new ContainerImpl();
        responseEnd.putString( "type", "ResponseEnd" );
        responseEnd.putString( "requestId", requestId.getValue().getRequestId() );
        mDriveSessionManager.send( driveUser, responseEnd, requestId );
      }
    }
  }

  /**
   * Registers every operation into mOperations; dispatch in execute depends on this having run
   * first.
   */
  @Override
  public void populate( PapiHandlerProviderMap papiHandlerProviderMap )
  {
    register("InitAccountSessionRequest", mDriveInitAccountSession);
    register("InitLinkSessionRequest", mDriveInitLinkSession);
    register( "ListRootsRequest", mDriveListRootHandler );
    register( "ListRequest", mDriveListHandler );
    register( "CreateFolderRequest", mDriveCreateFolderHandler );
    register( "UserDetailsRequest", mDriveUserDetailsHandler );
    register( "NodeDetailsRequest", mDriveNodeDetailsOperation );
    register( "MarkForDeletionRequest", mDriveMarkForDeletionHandler );
    register( "UnMarkForDeletionRequest", mDriveUnmarkForDeletionHandler );
    register( "DeleteRequest", mDriveDeleteHandler );
    register( "ListCountRequest", mDriveListCountHandler );
    register( "UpdateNodeInfoRequest", mDriveUpdateInfoHandler );
    register( "UpsertLinkRequest", mDriveUpsertLinkHandler );
    register( "GetLinkRequest", mDriveGetLinkHandler );
    register( "RemoveLinkRequest", mDriveRemoveLinkHandler );
    register( "UpsertShareRequest", mDriveUpsertShareHandler );
    register( "GetACLRequest", mDriveGetACLHandler );
    register( "RemoveShareRequest", mDriveRemoveShareHandler );
    register( "StarRequest", mDriveStarHandler );
    register( "SearchRequest", mDriveSearchHandler );
    register( "SharedWithRequest", mDriveSharedWithHandler );
    register( "MoveNodeRequest", mDriveMoveHandler );
    register( "CopyNodeRequest", mDriveCopyHandler );
    register( "ListVersionsRequest", mDriveListVersionsOperation );
    register( "ImportRequest", mDriveImportOperation );
    register( "DeleteBriefcaseRequest", mDriveDeleteBriefcaseOperation );
    register( "UpdateVersionRequest", mDriveUpdateVersionOperation );
    register( "PurgeVersionsRequest", mDrivePurgeVersionsOperation );
    register( "DeleteVersionRequest", mDriveDeleteVersionOperation );
    register( "RestoreVersionRequest", mDriveRestoreVersion );
    // Keys are matched exactly, so these last entries must be sent as written, two of them without
    // the "Request" suffix and one with a lowercase first letter.
    register( "UploadAttachment", mDriveUploadAttachmentOperation );
    register( "UploadEmailAttachmentAsNodeRequest", mDriveUploadEmailAttachmentAsNodeWebsocketOperation );
    register( "getChatAttachmentInfo", mDriveGetChatAttachmentInfoOperation );
  }

  /**
   * Returns tracked tasks that have started, as pretty JSON strings ordered by timestamp, oldest
   * first.
   */
  public List<String> getRunningOperations() {
    List<Container> runningOperations = new ArrayList<>();
    mRunningOperationsCache.forEach((operationId, operation) -> {
      runningOperations.add(operation);
    });

    // CREATED entries, still waiting in the queue, are left out of the result.
    return runningOperations.stream()
      .filter(operation -> "RUNNING".equals(operation.getString("status")) || "COMPLETED".equals(operation.getString("status")))
    .sorted(Comparator.comparing(operation -> operation.getLong("timestamp")))
      .map(operation -> {
        long timestamp = operation.getLong("timestamp");
        // Interprets the stored timestamp as epoch milliseconds and writes it into the cached
        // container itself; for example 0 becomes "1970-01-01T00:00:00Z".
        operation.putString("timestamp_human_readable", Instant.ofEpochMilli(timestamp).toString());
        return operation.toPrettyJsonString();
      })
      .collect(Collectors.toList());
  }

  /**
   * Tasks still waiting in the queue are dropped without ever running, running ones are
   * interrupted, and the executor is left with a fresh pool and an empty cache.
   */
  public void shutdownThreadsAndClearQueue() {
    try {
      ZELog.drive.info("[DriveOperationExecutor]: Start to empty the thread queue");
      // Clearing first means the pool has no queued work left to start while the running threads
      // are being interrupted.
      mThreadQueue.clear();
      ZELog.drive.info( "[DriveOperationExecutor]: Thread queue emptied");

      ZELog.drive.info( "[DriveOperationExecutor]: Start to interrupt all threads");
      while (true) {
        // The pool is not yet shut down on the first pass, so this waits 100 ms and returns false;
        // the loop then calls shutdownNow and repeats until every running thread has exited.
        if (mThreadPool.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
          break;
        }
        // Interrupts running threads; operations that ignore interruption keep the loop waiting in
        // 100 ms steps.
        mThreadPool.shutdownNow();
      }
    } catch (InterruptedException e) {
      ZELog.drive.err("[DriveOperationExecutor]: Unable to interrupt all threads in the thread pool! You need to restart the core module");
      // On interruption the old pool is neither replaced nor is the cache cleared, leaving the
      // executor as shutdown left it.
      throw new RuntimeException(e);
    }
    ZELog.drive.info( "[DriveOperationExecutor]: All threads were interrupted with success");
    // New tasks go to the fresh pool and queue; the terminated pool is no longer referenced.
    initThreadPool();
    ZELog.drive.info("[DriveOperationExecutor]: ThreadPool re-created");

    // Cleared last, so entries updated by tasks that finished during the shutdown are also
    // removed.
    mRunningOperationsCache.clear();
  }

  /**
   * True when all ten threads are busy; because the queue is unbounded, further submissions still
   * succeed and wait in the queue rather than being rejected.
   */
  public boolean isThreadPoolFull() {
    boolean isThreadUnavailable = mThreadPool.getActiveCount() >= mThreadPool.getMaximumPoolSize();

    if (isThreadUnavailable) {
      ZELog.drive.warn("[DriveOperationExecutor]:  ThreadPool size: " + mThreadPool.getPoolSize() + " ThreadPool active threads: " + mThreadPool.getActiveCount() + " Thread in queue: " + mThreadQueue.size());
    }
    return isThreadUnavailable;
  }
}
