/*
 * Generates and stores previews for drive files in the background and keeps their total storage
 * under a limit. Drive node events arrive through onNodeEvent, which filters them with canHandle
 * and queues one request per node; an in-flight set keeps a node from being queued again while its
 * earlier request is pending. One consumer thread first deletes the oldest previews while the
 * tracked total is at or above the limit. It then deletes and regenerates, generates or recounts
 * previews according to the event type, and announces finished previews to drive observers and,
 * for chat attachments, to the chat. start must run before any event is accepted, and stop
 * unregisters the service and finishes the queue.
 */
package com.jalretia.modules.drive.services;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.v3.services.TeamDriveAttachmentManager;
import com.jalretia.modules.docs.cluster.NoAvailableServer;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.PreviewGenerationError;
import com.jalretia.modules.drive.exceptions.PreviewUnsupportedFormat;
import com.jalretia.modules.drive.preview.DrivePreviewAccessor;
import com.jalretia.modules.drive.preview.DrivePreviewRequest;
import com.jalretia.modules.drive.preview.DrivePreviewerDocs;
import com.jalretia.modules.drive.preview.DrivePreviewerImage;
import com.jalretia.modules.drive.preview.DrivePreviewerManager;
import com.jalretia.modules.drive.preview.DrivePreviewerPdf;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserver;
import com.jalretia.modules.drive.server.DriveObserverManager;
import com.jalretia.modules.drive.server.DriveStatements;

import java.time.Duration;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class DrivePreviewService
  implements Service, DriveObserver
{
  /**
   * Requests are consumed by a single thread, one at a time.
   */
  private static final int            NUM_THREADS                     = 1;
  /**
   * Minutes a failed node stays in the skip cache after it was put there.
   */
  private static final int            SKIP_PREVIEW_ELEMENT_RETENTION  = 5;
  /**
   * Upper bound on the number of nodes held in the skip cache.
   */
  private static final int            MAX_CACHE_ELEMENTS              = 10000;
  /**
   * Preview storage limit in bytes: 500 × 1024 × 1024 = 524,288,000. Eviction runs while the
   * tracked total is at or above it.
   */
  private static final long           CACHE_PREVIEW_MAX_SIZE          = 500l*1024l*1024l;
  private final        ActivityManager mActivityManager;
  private final DriveObserverManager  mDriveNotifier;
  private final DrivePreviewAccessor  mDrivePreviewAccessor;
  private final DriveStatements       mDriveStatements;
  private final TeamDriveAttachmentManager mTeamDriveAttachmentManager;
  private final DrivePreviewerManager mPreviewerManager;
  /**
   * Nodes with a queued or running request. onNodeEvent adds them and the consumer's finally block
   * removes them, so further events for a node still in flight are dropped.
   */
  private final Set<DriveNodeId>      mPreviewsBeingElaborated;
  private final DrivePreviewerImage   mDrivePreviewerImage;
  private final DrivePreviewerPdf     mDrivePreviewerPdf;
  private final DrivePreviewerDocs    mDrivePreviewerDocs;

  /**
   * Nodes whose last attempt failed with an exception not handled by a more specific clause.
   * Requests for these nodes are skipped until the entry expires.
   */
  private final Cache<DriveNodeId, DrivePreviewRequest> mSkipPreviewCache;
  private ConsumerQueue<DrivePreviewRequest> mConsumerQueue;
  /**
   * Running total of stored preview bytes. Each generated preview raises it and each eviction
   * lowers it, and it is reread from storage whenever the flag below is set.
   */
  private long mUsedCache;
  /**
   * True while mUsedCache is not known to match storage. It starts true and each successful reread
   * clears it.
   */
  private AtomicBoolean mCacheMustBeRefreshed;

  @Inject
  public DrivePreviewService(
    ActivityManager activityManager,
    DriveObserverManager driveNotifier,
    DrivePreviewAccessor drivePreviewAccessor,
    DrivePreviewerImage drivePreviewerImage,
    DrivePreviewerPdf drivePreviewerPdf,
    DrivePreviewerDocs drivePreviewerDocs,
    DriveStatements driveStatements,
    TeamDriveAttachmentManager teamDriveAttachmentManager )
  {
    mActivityManager = activityManager;
    mDriveNotifier = driveNotifier;
    mDrivePreviewerImage = drivePreviewerImage;
    mDrivePreviewerPdf = drivePreviewerPdf;
    mDrivePreviewerDocs = drivePreviewerDocs;
    mDrivePreviewAccessor = drivePreviewAccessor;
    mDriveStatements = driveStatements;
    mTeamDriveAttachmentManager = teamDriveAttachmentManager;

    mPreviewerManager = mDrivePreviewAccessor.getPreviewerManager();
    mConsumerQueue = null;
    mCacheMustBeRefreshed = new AtomicBoolean( true );
    mPreviewsBeingElaborated = ConcurrentHashMap.newKeySet();
    mSkipPreviewCache = Caffeine.newBuilder()
                                .expireAfterWrite( Duration.ofMinutes( SKIP_PREVIEW_ELEMENT_RETENTION ) )
                                .maximumSize( MAX_CACHE_ELEMENTS )
                                .build();
  }

  @VisibleForTesting
  public ConsumerQueue<DrivePreviewRequest> getConsumerQueue()
  {
    return mConsumerQueue;
  }

  @VisibleForTesting
  public Cache<DriveNodeId, DrivePreviewRequest> getSkipPreviewCache()
  {
    return mSkipPreviewCache;
  }

  /**
   * Rereads the stored preview total. On any failure the old total is kept and the flag stays set,
   * so the consumer retries before its next request.
   */
  public void refreshCacheUsage()
  {
    try{
      mUsedCache = mDrivePreviewAccessor.getTotalPreviewSize();
      mCacheMustBeRefreshed.set( false );
    }
    catch ( Exception e )
    {
      mCacheMustBeRefreshed.set( true );
    }
  }

  @Override
  public void start()
    throws ServiceStartException
  {
    // A second start without a stop in between is rejected, because it would create a second
    // queue.
    if( mConsumerQueue!=null )
    {
      throw new UnsupportedOperationException();
    }

    // Previewers are registered before the queue exists, so canHandle can already ask the manager
    // which formats and sizes are supported.
    mPreviewerManager.register( mDrivePreviewerImage );
    mPreviewerManager.register( mDrivePreviewerPdf );
    mPreviewerManager.register( mDrivePreviewerDocs );

    try
    {
      mUsedCache = mDrivePreviewAccessor.getTotalPreviewSize();
      mCacheMustBeRefreshed.set( false );
    }
    catch( DriveDbException e )
    {
      // If storage can't be read, counting starts at zero and the consumer rereads the total
      // before its first request.
      mUsedCache = 0l;
      mCacheMustBeRefreshed.set( true );
      ZELog.drive.err( e.getMessage() );
    }

    mConsumerQueue = mActivityManager.createNewConsumerQueue(
      new ConsumerQueue.Consumer<DrivePreviewRequest>()
      {
        @Override
        public void consume( DrivePreviewRequest previewRequest )
        {
          try
          {
            ZELog.drive.debug( String.format( "Start %s preview operation for %s", previewRequest.getEventType(), previewRequest.getItemId() ) );

            // Retries any earlier failed reread before the eviction loop relies on the total.
            if( mCacheMustBeRefreshed.get() )
            {
              refreshCacheUsage();
            }

            // Deletes the oldest previews until the total drops below the limit. For example, with
            // 530 MiB tracked and 40 MiB freed, the total becomes 490 MiB and the loop ends.
            while( mUsedCache>= CACHE_PREVIEW_MAX_SIZE )
            {
              final long freedSize = mDrivePreviewAccessor.deleteOldestPreviewsAndGetSize();
              if( freedSize<=0 )
              {
                // nothing left to delete, so the tracked total is reread from storage
                refreshCacheUsage();
                break;
              }
              mUsedCache -= freedSize;
            }

            // The skip check comes after eviction, so a skipped request still frees space.
            if( mSkipPreviewCache.getIfPresent( previewRequest.getItemId() )!=null )
            {
              ZELog.drive.info( "Skip preview generation for " + previewRequest.getItemId() + " since a previews preview generation failed." );
              return;
            }

            switch( previewRequest.getEventType() )
            {
              case Missing_preview:
                // the old preview is dropped, then regenerated as for new content
                mDrivePreviewAccessor.deletePreview( previewRequest.getItemId() );
                // The total is reread because deletePreview returns no size. There is no break, so
                // the request continues into the NewContent case.
                refreshCacheUsage();

              case NewContent:
                // updatePreview returns the stored size of the new preview, and that size is added
                // to the running total.
                mUsedCache+= mDrivePreviewAccessor.updatePreview( previewRequest.getItemId(), previewRequest.getMimeType() );
                final String nodeId = previewRequest.getItemId().getUuid();
                final String ownerId = previewRequest.getItemId().getOwner().getUuid();
                final Container event = new ContainerImpl();
                event.putString( "nodeId", nodeId );
                event.putString( "ownerId", ownerId );

                // Observers receive Preview_Ready with the node and owner UUIDs. This service's
                // own onNodeEvent drops that event, because canHandle returns false for it.
                mDriveNotifier.fireEvent(
                  Optional.of( previewRequest.getItemId() ),
                  Optional.<DriveRequestId>empty(),
                  event,
                  DriveEventType.Preview_Ready
                );

                // notify the chat that preview is ready for attached file
                try
                {
                  // Failures in the chat lookup or notification are only logged, so the preview
                  // still counts as done.
                  final Optional<Container> fileChatAttachmentByNode = mDriveStatements.getFileChatAttachmentByNode
                            ( previewRequest.getItemId().getUuid() );

                  if( fileChatAttachmentByNode.hasValue() )
                  {
                    mTeamDriveAttachmentManager.notifyPreviewReady(
                      ownerId,
                      fileChatAttachmentByNode.get().getString( "conversationId" ),
                      fileChatAttachmentByNode.get().getString( "messageId" ));
                  }
                }
                catch( Exception e )
                {
                  ZELog.chat.err( ZEUtils.exceptionToString(e) );
                }
                break;

              case Delete:
                // Deletions are not tracked by size here, so the total is reread from storage.
                mUsedCache = mDrivePreviewAccessor.getTotalPreviewSize();
                break;

              default:
                ZELog.drive.warn( String.format("Request %s is ignored. Aborting!", previewRequest ) );
            }

            ZELog.drive.debug( String.format( "Done %s preview operation for %s", previewRequest.getEventType(), previewRequest.getItemId() ) );
          }
          catch( NoAvailableServer ignored )
          {
          }
          catch( PreviewUnsupportedFormat exception )
          {
            ZELog.drive.debug( exception.getMessage() );
          }
          catch( PreviewGenerationError previewGenerationError )
          {
            ZELog.drive.warn( previewGenerationError.getMessage() );
          }
          catch( DriveError driveError )
          {
            ZELog.drive.err( driveError.getMessage() );
          }
          catch( Exception exception )
          {
            // Only exceptions not matched by the clauses above reach this point.
            ZELog.drive.err( ZEUtils.exceptionToString( exception ) );
            // The node goes into the skip cache, so repeat requests for it are dropped for five
            // minutes. Failures caught by the earlier clauses are not remembered.
            mSkipPreviewCache.put( previewRequest.getItemId(), previewRequest );
          }
          finally
          {
            // Runs on every path, including the skip return, so a later event can queue the node
            // again.
            mPreviewsBeingElaborated.remove( previewRequest.getItemId() );
          }
        }
      },
      NUM_THREADS,
      1000,
      "Drive Preview Service Consumer Queue"
    );
    // The observer is registered last because onNodeEvent throws until the queue exists.
    mDriveNotifier.registerObserver( this );
  }

  @Override
  public void stop()
  {
    // Unregistering first stops new events before the queue is finished.
    mDriveNotifier.unregisterObserver( this );
    mPreviewerManager.unregister( mDrivePreviewerImage );
    mPreviewerManager.unregister( mDrivePreviewerPdf );
    mPreviewerManager.unregister( mDrivePreviewerDocs );

    try
    {
      if( mConsumerQueue!=null )
      {
        mConsumerQueue.finish();
      }
    }
    catch( Exception exception )
    {
      ZELog.drive.err( ZEUtils.exceptionToString( exception ) );
    }
    finally
    {
      // Clearing the queue lets start run again and makes onNodeEvent reject events.
      mConsumerQueue = null;
    }
  }

  @Override
  public void onNodeEvent(
    Optional<DriveNodeId> nodeId,
    Iterator<DriveShareTarget> users,
    Container container,
    DriveEventType type,
    Optional<DriveRequestId> operationId
  )
  {
    // Events that arrive before start or after stop raise an exception to the caller.
    if( mConsumerQueue==null )
    {
      throw new UnsupportedOperationException( "DrivePreviewService: service not ready" );
    }

    // Only handled event types that carry a node are queued, and only while the queue is still
    // running.
    if( canHandle( type, container ) && nodeId.hasValue() && !mConsumerQueue.isStopped() )
    {
      try
      {
        // add returns false when the node already has a pending request, and the event is then
        // dropped.
        if( mPreviewsBeingElaborated.add( nodeId.getValue() ) )
        {
          // The node is marked as in flight before queuing and unmarked if the request was not queued.
          boolean queued = false;
          try
          {
            // Because queued is checked in finally, the node is also unmarked if addIfAvailable
            // throws.
            queued = mConsumerQueue.addIfAvailable( new DrivePreviewRequest( nodeId.getValue(), container, type ) );
          }
          finally
          {
            if( !queued )
            {
              mPreviewsBeingElaborated.remove( nodeId.getValue() );
            }
          }
        }
      }
      catch( Exception exception )
      {
        ZELog.drive.warn( ZEUtils.exceptionToString( exception ) );
      }
    }
  }

  /**
   * Decides which events are worth queuing.
   */
  private boolean canHandle( DriveEventType type, Container container )
  {
    switch( type )
    {
      case Missing_preview:
      case NewContent:
        // A missing nodeType defaults to Folder, so only events explicitly marked as files can
        // pass.
        if( DriveNodeType.fromString( container.optString( "nodeType", DriveNodeType.Folder.toString() ) )==DriveNodeType.File )
        {
          final MediaType mimeType = MediaType.parse( container.getString( "mimeType" ) );
          final long      size = container.getLong( "size" );
          // The mime type and size come from the event container, and the previewer manager
          // decides whether a registered previewer accepts them.
          return mPreviewerManager.canGenerate( mimeType, size );
        }
        return false;

      case Delete:
        // Delete is always queued so the consumer can reread the total.
        return true;

      default:
        return false;
    }
  }
}
