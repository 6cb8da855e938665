/*
 * Deletes drive preview files on chosen store volumes as a powerstore operation; when no names are
 * given it targets every volume except the current primary drive volume. deletePreviews resolves
 * volume names to ids and walks the preview records the accessor returns for those ids. It
 * force-deletes each preview unless in dry run, then removes the preview rows from the database
 * and refreshes cache usage. Counters in mFeedback drive progress feedback. mStats collects
 * per-volume or per-preview messages that the notification builders append to their reports. exec
 * runs the deletion with feedback enabled.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.StubExceptionReceiver;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.preview.DrivePreviewAccessor;
import com.jalretia.modules.drive.services.DrivePreviewService;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class DeleteDrivePreviewsOperation extends BaseOperation
{
  /**
   * Progress text; its placeholder names match the keys deletePreviews writes into mFeedback.
   */
  public final static String sProgressTemplate =
                                 " -- \n" +
                                 " Current Volume:    ${,currentVolume}\n" +
                                 " Cleaned Volumes:   ${0,volumesCleaned}\n" +
                                 " Removed Previews:  ${0,previewsDeleted}\n";

  private static final String CURRENT_PRIMARY_ERROR = "Unable to delete previews from current primary drive store";

  private final VolumeManager                 mVolumeManager;
  private final DrivePreviewService           mDrivePreviewService;
  private final DriveStoreProvider            mDriveStoreProvider;
  private final Collection<String>            mVolumeNames;
  private final boolean                       mDryRun;
  private final DrivePreviewAccessor          mDrivePreviewAccessor;
  private final GenericOperationStopper       mOperationStopper;
  private final GenericNotificationBuilderFactory mNotificationBuilderFactory;
  private final FeedbackProviderImpl          mFeedbackProvider;
  /**
   * Messages keyed by volume name, or by preview nodeId when feedback is off; each value holds a
   * "message" entry read by the notification builders.
   */
  private final ContainerImpl                 mStats;
  /**
   * Progress counters and the current volume id; the feedback provider reads this container
   * through the lambda given to it.
   */
  private final ContainerImpl                 mFeedback;

  public DeleteDrivePreviewsOperation(
    VolumeManager volumeManager,
    DrivePreviewAccessor drivePreviewAccessor,
    DrivePreviewService drivePreviewService,
    DriveStoreProvider driveStoreProvider,
    Collection<String> volumeNames
  )
  {
    // Convenience form with empty requester and origin and dry run off.
    this( volumeManager, drivePreviewAccessor, drivePreviewService, driveStoreProvider, "", "", volumeNames, false );
  }

  public DeleteDrivePreviewsOperation(
    VolumeManager volumeManager,
    DrivePreviewAccessor drivePreviewAccessor,
    DrivePreviewService drivePreviewService,
    DriveStoreProvider driveStoreProvider,
    String requester,
    String origin,
    Collection<String> volumeNames,
    boolean dryRun )
  {
    super( new OperationInfo( new OperationId(),
                              "DeleteDrivePreviews",
                              "Delete Drive Previews",
                              ModuleName.POWERSTORE,
                              true,
                              true,
                              Collections.emptySet(),
                              origin,
                              requester,
                              new OperationGroupSet( OperationGroup.POWERSTORE ),
                              true,
                              false ) );
    mVolumeManager = volumeManager;
    mDrivePreviewService = drivePreviewService;
    mDriveStoreProvider = driveStoreProvider;
    mVolumeNames = volumeNames;
    mDryRun = dryRun;
    mDrivePreviewAccessor = drivePreviewAccessor;
    mStats = new ContainerImpl();
    mFeedback = new ContainerImpl();
    mFeedbackProvider = new FeedbackProviderImpl( () -> mFeedback );
    mOperationStopper = new GenericOperationStopper( getOperationInfo().getId() );
    // Extends the generic notifications with the operation's parameters and outcome; the overrides
    // read mStats and mFeedback when a notification is built, so they show the state at that
    // moment.
    mNotificationBuilderFactory = new GenericNotificationBuilderFactory( this, sProgressTemplate )
    {
      @Override
      @Nonnull
      public NotificationBuilder ntOperationStarted( long queuedTime, long startTime )
      {
        NotificationBuilder nt =
          super.ntOperationStarted( queuedTime, startTime );
        nt.append( ( sb, severityLevel ) -> {
          sb.append( "dryRun: " ).append( mDryRun );
          sb.append( "\nvolumes: " );
          if ( mVolumeNames.isEmpty() )
          {
            sb.append( "all" );
          }
          else
          {
            for ( String volumeName : mVolumeNames )
            {
              sb.append( volumeName ).append( "," );
            }
            // Drops the trailing comma; the list is non-empty here, so for volumes v1 and v2 the
            // text "v1,v2," becomes "v1,v2".
            sb.deleteCharAt(sb.length()-1);
          }

        } );
        return nt;
      }

      @Nonnull
      @Override
      public NotificationBuilder ntOperationException( long queuedTime,
                                                       long startTime,
                                                       Throwable ex )
      {
        NotificationBuilder nt = super.ntOperationException( queuedTime, startTime, ex );
        // Only entries carrying a message are listed, one line per volume name or preview key.
        for ( String volumeName : mStats.keySet() )
        {
          Container volumeInfo = mStats.optContainer( volumeName, null );
          if ( !Objects.isNull( volumeInfo ) && volumeInfo.has( "message" ) )
          {
            nt.append( (sb, severityLevel) -> sb.append( "\n- " )
                                                .append( volumeName )
                                                .append( ": " )
                                                .append( volumeInfo.getString( "message" ) ) );
          }
        }
        return nt;
      }

      @Override
      @Nonnull
      public NotificationBuilder ntOperationCompleted( long queuedTime, long startTime )
      {
        NotificationBuilder nt =
          super.ntOperationCompleted( queuedTime, startTime );
        nt.append( ( sb, severityLevel ) -> {
          sb.append( "Volumes" );
          if ( mDryRun )
          {
            sb.append( " (DRY RUN) " );
          }
          sb.append( " : " );
          if ( mVolumeNames.isEmpty() )
          {
            sb.append( "all" );
          }
          else
          {
            sb.append( String.join( ", ", mVolumeNames ) );
          }
          // The counts come from mFeedback, which deletePreviews fills only when it runs with
          // feedback enabled.
          sb.append( "\n" )
            .append( "\n  volumes cleaned: " )
            .append( mFeedback.getInt( "volumesCleaned" ) )
            .append( "\n  previews deleted: " )
            .append( mFeedback.getInt( "previewsDeleted" ) );
        } );
        for ( String volumeName : mStats.keySet() )
        {
          Container volumeInfo = mStats.getContainer( volumeName );
          if ( volumeInfo.has( "message" ) )
          {
            nt.append( ( sb, severityLevel ) -> sb.append( "\n- " )
                                                  .append( volumeName )
                                                  .append( ": " )
                                                  .append( volumeInfo.getString( "message" ) ) );
          }
        }
        return nt;
      }
    };
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    container.putListString( "volumes", mVolumeNames );
    container.putBoolean( "dryRun", mDryRun );
    return container;
  }

  @Override
  @Nonnull
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory( SeverityLevel severityLevel )
  {
    return mNotificationBuilderFactory;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory( boolean includeSensitiveData )
  {
    return mNotificationBuilderFactory;
  }

  public void deletePreviews( boolean feedback, ExceptionReceiver exceptionReceiver )
    throws OperationBlockingError
  {
    // The dry_run value is attached to the log context for the whole run, and the context is ended
    // in the finally block on every exit path.
    CurrentZeLogContext.begin()
                       .set( "dry_run", Boolean.toString( mDryRun ) )
                       .freeze();
    try
    {
      String primaryVolumeId = mDriveStoreProvider.getPrimary().getVolumeId();
      List<StoreVolume> volumes;
      // With no names, every volume except the primary drive volume is targeted; with names, each
      // one is resolved individually.
      if ( mVolumeNames.isEmpty() )
      {
        volumes = mVolumeManager.getAll()
                                .stream()
                                .filter( storeVolume -> !storeVolume.getId().equals( primaryVolumeId ) )
                                .collect( Collectors.toList());
      }
      else
      {
        volumes = new ArrayList<>( mVolumeNames.size() );
        for ( String volume : mVolumeNames )
        {
          StoreVolume storeVolume = mVolumeManager.getVolumeByName( volume );
          if ( storeVolume == null )
          {
            // An unknown name is recorded as "not found" and skipped; it does not stop the
            // operation.
            Container volumeInfo = new ContainerImpl();
            volumeInfo.putString( "message", "not found" );
            mStats.putContainer( volume, volumeInfo );
          }
          else if ( storeVolume.getId().equals( primaryVolumeId ) )
          {
            // Naming the primary drive volume aborts the whole operation before any preview is
            // deleted, after recording the reason when feedback is on.
            if ( feedback )
            {
              Container volumeInfo = new ContainerImpl();
              volumeInfo.putString( "message", CURRENT_PRIMARY_ERROR );
              mStats.putContainer( volume, volumeInfo );
            }
            ZELog.backup.err( "Unable to delete previews from " +
                              "current primary drive store volume id:" + storeVolume.getId() );
            throw new OperationBlockingError( new RuntimeException( CURRENT_PRIMARY_ERROR ) );
          }
          else
          {
            volumes.add( storeVolume );
          }

        }
      }
      Set<String> volumeIds = volumes.stream()
                                     .map( StoreVolume::getId )
                                     .collect( Collectors.toSet() );
      Iterator<Container> previewsInfoOnVolumes = mDrivePreviewAccessor.getPreviewsInfoOnVolumes( volumeIds );
      String previousVolume = null;
      if ( feedback )
      {
        // Counters restart at zero on each run with feedback, so progress does not carry values
        // from an earlier call on the same operation.
        mFeedback.putLong( "volumesCleaned", 0 );
        mFeedback.putLong( "previewsDeleted", 0 );
      }
      boolean atLeastOneVolume = false;
      while ( previewsInfoOnVolumes.hasNext() )
      {
        Container previewInfo = previewsInfoOnVolumes.next();
        String currentVolume = previewInfo.getString( "volumeId" );
        // volumesCleaned grows when the volumeId changes from a previous one, and once more after
        // the loop for the last volume. Each run of consecutive records with the same volumeId
        // thus counts as one volume: records A, A, B give one increment at B and one at the end,
        // for a total of 2.
        if ( feedback && ( Objects.isNull( previousVolume ) || !previousVolume.equals(
          currentVolume ) ) )
        {
          if ( !Objects.isNull( previousVolume ) )
          {
            incStat( "volumesCleaned" );
          }
          previousVolume = currentVolume;
          mFeedback.putString( "currentVolume", currentVolume );
          if ( !atLeastOneVolume )
          {
            atLeastOneVolume = true;
          }

        }
        try
        {

          // In dry run nothing is deleted, but each preview is still counted as deleted so the
          // report shows what would be removed.
          if ( !mDryRun )
          {
            mDrivePreviewAccessor.forceDeleteStorePreview( previewInfo );
          }
          if ( feedback )
          {
            incStat( "previewsDeleted" );
          }
        }
        catch ( VfsError | DriveError error )
        {
          // With feedback off, the failing preview's JSON is stored under its nodeId so the
          // completed notification lists it; in both modes the error goes to the exception
          // receiver.
          if ( !feedback )
          {
            Container previewInfoStat = new ContainerImpl();
            previewInfoStat.putString( "message", "Unable to delete preview:\n" + previewInfo.toPrettyJsonString() );
            mStats.putContainer( previewInfo.getString( "nodeId" ), previewInfoStat );
          }
          exceptionReceiver.continueAfterException( error );
        }
        // Checked after every preview, so the receiver can end the loop once failures become
        // blocking.
        exceptionReceiver.throwsBlockingErrorIfNeeded();
      }
      if ( feedback && atLeastOneVolume )
      {
        incStat( "volumesCleaned" );
      }
      try
      {
        // Database rows are removed for all selected volume ids at once, after the files, and this
        // is skipped entirely in dry run; a DriveError here blocks the operation.
        if ( !mDryRun )
        {
          mDrivePreviewAccessor.deletePreviewsOnVolumesFromDb( volumeIds );
          mDrivePreviewService.refreshCacheUsage();
        }
      }
      catch ( DriveError driveError )
      {
        throw new OperationBlockingError( driveError );
      }
      if ( feedback )
      {
        // A final update publishes counts that did not land on a multiple of 50.
        mFeedbackProvider.update();
      }

    }
    catch ( Throwable e )
    {
      // Every failure, including the blocking errors thrown above, leaves the method as an
      // OperationBlockingError wrapping it.
      throw new OperationBlockingError( e );
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  @Override
  public void exec()
    throws OperationBlockingError
  {
    // The operation entry point enables feedback and passes a StubExceptionReceiver, so
    // per-preview errors are not stored in mStats.
    deletePreviews( true, new StubExceptionReceiver() );
  }

  /**
   * Adds one to a counter, starting from 1 when the key is absent, and pushes a feedback update
   * each time the count reaches a multiple of 50, such as 50 and 100.
   */
  private void incStat( String key )
  {
    int count;
    if ( mFeedback.has( key ) )
    {
      count = mFeedback.getInt( key ) + 1;
    }
    else
    {
      count = 1;
    }
    mFeedback.putLong( key, count );
    if ( count % 50 == 0 )
    {
      mFeedbackProvider.update();
    }
  }
}
