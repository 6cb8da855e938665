/*
 * Moves backup blobs from an old volume to a new one. Afterwards it either decommissions the
 * backup archive, or uploads account metadata, server files, map files and backup stats to the new
 * store and records that store as the root archiving store. exec brackets the work between
 * startMigration and either stopMigration or endMigration on the blob writer. The copy phase works
 * per directory: one producer thread walks the old volume and queues files missing on the new one,
 * and worker threads copy them. Workers and producer share AtomicLong counters mirrored into a
 * synchronized stats container, which the feedback provider and the completion notice read.
 */
package com.jalretia.modules.backup.operations.externalbackup;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.CannotMigrateBlobsError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.StoppableIterator;
import com.jalretia.lib.SynchronizedContainer;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericCompletedNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericHeaderNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilder;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericSubjectNotificationPart;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.cli.migratevolume.MigrateBackupVolumeCommand;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.v2.legacybackupstore.BackupBlobWriter;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Filter;

/**
 * A run's counters and exception receiver are created in the constructor and never reset, so each
 * instance serves one migration.
 */
public class MigrateBackupVolumeOperation extends BaseOperation
{
  private final ActivityManager        mActivityManager;
  private final int                    mThreads;
  /**
   * Descriptor of the new volume. When not decommissioning, it is built into the upload target and
   * then saved as the server's root archiving store.
   */
  private final Container              mStoreDescriptor;
  private final BackupBlobWriter mBackupBlobWriter;
  private final ZxVFS                  mPreviousBlobsVolume;
  private final ZxVFS                  mNewBlobsVolume;
  private final Provisioning mProvisioning;
  private final ServerConfig           mServerConfig;
  /**
   * When true, exec decommissions the backup archive instead of uploading archives and switching
   * the store descriptor.
   */
  private final boolean                      mBackupVolumeDecommission;
  private final FSFactory fsFactory;
  private final MetadataOnRemoteVolume       metadataOnRemoteVolume;
  private final BackupAccountIdProvider      backupAccountIdProvider;

  private final FeedbackProviderImpl   mFeedbackProvider;
  private final OperationStopper       mOperationStopper;
  /**
   * Written by the producer and by every consumer-queue worker, and read through the feedback
   * provider's supplier, hence a synchronized container.
   */
  private final Container              mStats;
  /**
   * Workers record copy failures here instead of throwing. The producer checks it between
   * enqueues, and the error notification shows its first entry.
   */
  private final ExceptionReceiver      mExceptionReceiver;

  /**
   * Folder, migrated and skipped counters for the blob copy phase. Their values are pushed into
   * mStats by update().
   */
  private final AtomicLong             mFoldersCounter;
  private final AtomicLong             mMigratedBlobs;
  private final AtomicLong             mSkippedBlobs;
  private final FileAndDirectoryFilter filter;

  /**
   * Counters for the archive upload phase. The field serverConfig is an AtomicLong, so the
   * constructor, whose parameter shares that name, assigns it through this.
   */
  private final AtomicLong accountArchives;
  private final AtomicLong serverConfig;
  private final AtomicLong skippedServerConfig;
  private final AtomicLong mapFiles;
  private final AtomicLong skippedMapFiles;

  @Inject
  public MigrateBackupVolumeOperation(
    @Assisted( "origin") String origin,
    @Assisted( "requesterAddress") String requesterAddress,
    @Assisted( "notificationMails") Set<String> notificationMails,
    ActivityManager activityManager,
    OperationStopperFactory operationStopperFactory,
    @Assisted( "threads") int threads,
    BackupBlobWriter backupBlobWriter,
    @Assisted( "previousBlobsVolume") ZxVFS previousBlobsVolume,
    @Assisted( "newBlobsVolume") ZxVFS newBlobsVolume,
    @Assisted( "newBlobsVolumeStoreDescriptor") Container newBlobsVolumeStoreDescriptor,
    Provisioning provisioning,
    ServerConfig serverConfig,
    @Assisted( "backupVolumeDecommission") boolean backupVolumeDecommission,
        FSFactory fsFactory, MetadataOnRemoteVolume metadataOnRemoteVolume, BackupAccountIdProvider backupAccountIdProvider )
  {
    super(
      new OperationInfo(
        new OperationId(),
        "migrateBackupVolume",
        "Migrate blobs volume",
        ModuleName.BACKUP,
        true,
        true,
        notificationMails,
        origin,
        requesterAddress,
        new OperationGroupSet(
          OperationGroup.BACKUP,
          OperationGroup.MIGRATE_BLOBS
        ),
        true,
        false
      )
    );

    mActivityManager = activityManager;
    mThreads = threads;
    mBackupBlobWriter = backupBlobWriter;
    mPreviousBlobsVolume = previousBlobsVolume;
    mNewBlobsVolume = newBlobsVolume;
    mStoreDescriptor = newBlobsVolumeStoreDescriptor;
    mProvisioning = provisioning;
    mServerConfig = serverConfig;
    mBackupVolumeDecommission = backupVolumeDecommission;
    this.fsFactory = fsFactory;
    this.metadataOnRemoteVolume = metadataOnRemoteVolume;
    this.backupAccountIdProvider = backupAccountIdProvider;

    mStats = new SynchronizedContainer();
    // The supplier returns the live mStats, so each feedback read sees the current counter values.
    mFeedbackProvider = new FeedbackProviderImpl( () -> mStats );
    // The stopper is bound to this operation's id. exec, the copy loop, the workers and the upload
    // steps all poll it.
    mOperationStopper = operationStopperFactory.createOperationStopper( getOperationInfo().getId() );

    mExceptionReceiver = new SingleExceptionReceiver();

    mFoldersCounter = new AtomicLong( 0 );
    mMigratedBlobs = new AtomicLong( 0 );
    mSkippedBlobs = new AtomicLong( 0 );
    filter = new FileAndDirectoryFilter();
    accountArchives = new AtomicLong( 0 );
    this.serverConfig = new AtomicLong( 0 );
    skippedServerConfig = new AtomicLong( 0 );
    mapFiles = new AtomicLong( 0 );
    skippedMapFiles = new AtomicLong( 0 );
  }

  /**
   * Exports origin, requester, extra notification addresses and the thread count. storeType is
   * filled from the new volume's getName().
   */
  @Override
  @Nonnull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo operationInfo = getOperationInfo();
    container.putString( "origin", operationInfo.getOrigin() );
    container.putString( "requesterAddress", operationInfo.getRequesterAddress() );
    container.putListString(
      "additionalNotificationAddresses",
      operationInfo.getAdditionalNotificationAddresses()
    );
    container.putLong( "threads", mThreads );
    container.putString( "storeType", mNewBlobsVolume.getName() );
    return container;
  }

  @Override
  @Nullable
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Nonnull
  @Override
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  /**
   * The completion notice appends the statistics rendered from the progress template. It uses a
   * cloned snapshot of the feedback map, so later updates do not change the text being built.
   */
  @Override
  @Nullable
  public NotificationBuilderFactory getNotificationBuilderFactory( final SeverityLevel severityLevel )
  {
    return new GenericNotificationBuilderFactory(
      this,
      MigrateBackupVolumeCommand.sProgressTemplate )
    {

      @Override
      @Nonnull
      public NotificationBuilder ntOperationCompleted( long queuedTime, long startTime )
      {
        GenericNotificationBuilder builder = new GenericNotificationBuilder();
        builder.appendSubject( new GenericSubjectNotificationPart( mOperation.getOperationInfo() ) )
               .appendSubject( ( sb, severityLevel1 ) -> sb.append( " completed." ) );
        builder
          .append( new GenericHeaderNotificationPart( mOperation.getOperationInfo() ) )
          .append( new GenericCompletedNotificationPart( queuedTime, startTime, mOperation.getOperationInfo() ) )
          .append(
            ( sb, sl ) ->
              sb.append( "\n\nStatistics:\n" )
                .append(
                  TextUtils.formatText(
                    mFeedbackTemplate,
                    ZEUtils.cloneMap( mOperation.getFeedbackProvider().getFeedback() ),
                    null
                  ) + "\n\n"
            ) );

        // In blobless mode the notice is raised to WARNING, because the blobs moved predate
        // blobless activation.
        if ( mServerConfig.bloblessMode( mProvisioning.getLocalServer() ) )
        {
          builder.setSeverityLevel( SeverityLevel.WARNING );
          builder.append(
            ( sb, sl ) -> sb
              .append( "WARNING: migrate backup command is used in a blobless backup context. " )
              .append( "Blobs migrated were created before blobless activation.\n\n\n" )
          );
        }
        builder.append(
          ( sb, sl ) -> sb.append( "Backup blobs volume updated successfully, new volume is now used." ) );
        return builder;
      }

      @Override
      @Nonnull
      public NotificationBuilder ntOperationException( long queuedTime, long startTime, Throwable ex )
      {
        // Only the first recorded exception is reported: its full stack trace at DEBUG level, just
        // its message otherwise. With none recorded, the text ends with a period.
        NotificationBuilder builder = super.ntOperationException( queuedTime, startTime, ex );
        builder.setSeverityLevel( SeverityLevel.ERROR );
        builder.append(
          ( sb, sl ) -> {
            sb.append( "Cannot update backup blobs volume" );
            if ( mExceptionReceiver.hasExceptions() )
            {
              sb.append( ":\n" );
              if ( sl.equals( SeverityLevel.DEBUG ) )
              {
                sb.append( ZEUtils.exceptionToString( mExceptionReceiver.getExceptionList().get( 0 ) ) );
              }
              else
              {
                sb.append( mExceptionReceiver.getExceptionList().get( 0 ).getMessage() );
              }
            }
            else
            {
              sb.append( "." );
            }
          }
        );
        return builder;
      }
    };
  }

  @Override
  @Nullable
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory( boolean includeSensitiveData )
  {
    return null;
  }

  @Override
  public void exec()
    throws OperationBlockingError
  {
    // Migration is started on the writer before any copying, and the finally block always ends or
    // stops it, whatever the outcome.
    mBackupBlobWriter.startMigration( mNewBlobsVolume );
    try
    {
      // copyMissingBlobs returns normally when a stop is requested. This check turns that quiet
      // return into StoppedByUserError, so the store descriptor is not switched.
      copyMissingBlobs( mThreads, mPreviousBlobsVolume.getRoot(), mNewBlobsVolume.getRoot() );
      if ( mOperationStopper.isStopping() )
      {
        throw new StoppedByUserError( getOperationInfo().getId() );
      }

      if ( mBackupVolumeDecommission )
      {
        mServerConfig.backupArchiveDecommission( mProvisioning.getLocalServer() );
      }
      else
      {
        // Archives are read from the local backup path and written to a VFS built from the new
        // store descriptor.
        uploadArchives( fsFactory.build( mStoreDescriptor ), mServerConfig.getBackupPath( mProvisioning.getLocalServer() ) );
        if ( mOperationStopper.isStopping() )
        {
          throw new StoppedByUserError( getOperationInfo().getId() );
        }
        // The new descriptor is recorded only after every upload step has finished without a stop
        // request.
        mServerConfig.setRootArchivingStoreDescriptor( mProvisioning.getLocalServer(), mStoreDescriptor );
      }
    }
    catch ( StoppedByUserError e )
    {
      throw e;
    }
    catch ( Exception e )
    {
      ZELog.backup.err( Utils.exceptionToString( e ) );
      throw new CannotMigrateBlobsError( e );
    }
    finally
    {
      // A stop request leads to stopMigration on the new volume. Success or failure without a stop
      // both lead to endMigration.
      if ( mOperationStopper.isStopping() )
      {
        mBackupBlobWriter.stopMigration( mNewBlobsVolume );
      }
      else
      {
        mBackupBlobWriter.endMigration();
      }
    }
  }

  /**
   * Lists the directory's subdirectories, filtered by FileAndDirectoryFilter. syncAndGet waits for
   * the listing to complete.
   */
  private Iterator<Directory> getFilteredDirectoryIterator( Directory directory )
    throws VfsError
  {
    return new FilteredIterator<>( filter.getDirFilter(), directory.directoryIterator().syncAndGet() );
  }

  private Iterator<File> getFilteredFileIterator( Directory directory )
    throws VfsError
  {
    return new FilteredIterator<>( filter.getFileFilter(), directory.fileIterator().syncAndGet() );
  }

  /**
   * Walks a fresh filtered listing only to count it. The copy loop lists the same directory again.
   */
  private int countDirectories(Directory dir) throws VfsError
  {
    AtomicInteger i = new AtomicInteger();
    getFilteredDirectoryIterator( dir ).forEachRemaining( __ -> i.incrementAndGet() );
    return i.get();
  }

  /**
   * Copies every filtered file in each filtered subdirectory of previousBlobsVolume into a
   * same-named subdirectory of newBlobsVolume, skipping names already present there. Only one
   * level of directories is handled. For example, old/ab/123 goes to new/ab/123 unless new/ab/123
   * already exists.
   */
  @VisibleForTesting
  public void copyMissingBlobs( int threads, Directory previousBlobsVolume, Directory newBlobsVolume )
    throws VfsError
  {
    try
    {
      // Holds the file names found in the current remote directory. It is cleared at the start of
      // each directory, so names never carry over between folders.
      Set<String> alreadyUploaded = new HashSet<>();
      // foldersTotal is published before the walk begins, so the feedback can show progress as
      // foldersCounter against foldersTotal.
      setFoldersTotal( countDirectories(previousBlobsVolume) );
      mFeedbackProvider.update();
      Iterator<Directory> directoryIterator = getFilteredDirectoryIterator( previousBlobsVolume );
      // After an error has been recorded or a stop requested, workers return at once. Files still
      // queued then drain without being copied.
      ConsumerQueue<File> queue = mActivityManager.createNewConsumerQueue( item -> {
        if ( mExceptionReceiver.hasExceptions() || mOperationStopper.isStopping() )
        {
          return;
        }

        try
        {
          // The target is the file's parent directory name resolved under the new root, plus the
          // same file name, which keeps the one-level layout.
          VfsUtils.copy(
            item,
            newBlobsVolume.resolveDirectory( item.getParent().getName() ).resolveFile( item.getName() )
          ).syncAndGet();

          update( "migratedBlobs", mMigratedBlobs );
          mFeedbackProvider.update();
        }
        catch ( VfsError err )
        {
          ZELog.backup.err( "Error while migrating " + item.getPath() );
          // The failure is recorded rather than thrown, so the worker keeps running. The producer
          // raises it at its next throwsBlockingErrorIfNeeded check.
          mExceptionReceiver.continueAfterException( new CannotMigrateBlobsError( item, err ) );
        }
      }, threads, 1000, "Backup blobs migration consumer queue" );

      while ( directoryIterator.hasNext() )
      {
        // Returns without error. exec checks the stopper afterwards and throws StoppedByUserError.
        if ( mOperationStopper.isStopping() )
        {
          return;
        }
        alreadyUploaded.clear();
        Directory localDirectory = directoryIterator.next();
        update( "foldersCounter", mFoldersCounter );
        updateCurrentDirectory( localDirectory.getName() );
        mFeedbackProvider.update();

        Iterator<File> localDirectoryIterator = getFilteredFileIterator( localDirectory );
        Directory remoteDirectory = newBlobsVolume.resolveDirectory( localDirectory.getName() );
        // When the remote directory exists, its file names are collected for skipping. Otherwise
        // it is created only if the local directory has at least one filtered file, so empty
        // folders are not created remotely.
        if ( remoteDirectory.exists().syncAndGet() )
        {
          remoteDirectory.fileIterator()
                         .syncAndGet()
                         .forEachRemaining( ( Consumer<File> ) it -> alreadyUploaded.add( it.getName() ) );
        }
        else if ( localDirectoryIterator.hasNext() )
        {
          remoteDirectory.createRecursive().syncAndGet();
        }

        // Drops files whose names are already on the new volume. skippedBlobs is incremented as a
        // side effect, once per file, because the iterator is consumed once.
        Iterator<File> uploadFilesIterator = new FilteredIterator<>( new Filter<File>()
        {
          @Override
          public boolean filterOut( File itemInfo )
          {
            if ( alreadyUploaded.contains( itemInfo.getName() ) )
            {
              update( "skippedBlobs", mSkippedBlobs );
              return true;
            }

            return false;
          }

          @Override
          public void setChildFilter( Filter<File> filter )
          {
          }
        }, localDirectoryIterator );

        // Debug-only count. It uses its own filter, which does not touch skippedBlobs.
        countFilesToUploadOnDirectoryAndLogIt( localDirectory, alreadyUploaded, remoteDirectory );

        while ( uploadFilesIterator.hasNext() )
        {
          if ( mOperationStopper.isStopping() )
          {
            return;
          }
          // Checked before every enqueue, so a worker failure stops further files from being
          // queued.
          mExceptionReceiver.throwsBlockingErrorIfNeeded();
          queue.add( uploadFilesIterator.next() );
        }
        mExceptionReceiver.throwsBlockingErrorIfNeeded();
      }
      // Called once after all directories have been walked. The final exception check lets
      // failures from the last queued files surface.
      queue.finish();
      mFeedbackProvider.update();
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
    catch ( VfsError vfsError )
    {
      throw vfsError;
    }
    catch ( Exception e )
    {
      throw new VfsError( e );
    }
  }

  /**
   * The atomic increment keeps the count exact across concurrent workers. The container stores the
   * value returned by that increment under key.
   */
  private void update( String key, AtomicLong value )
  {
    mStats.putLong( key, value.incrementAndGet() );
  }

  private void updateCurrentDirectory( String currentDirectory )
  {
    mStats.putString( "currentFolder", currentDirectory );
  }

  private void setFoldersTotal( int foldersTotal )
  {
    mStats.putLong( "foldersTotal", foldersTotal );
  }

  /**
   * Builds a local VFS over the backup path through FileBlobStoreDescriptor. Uploads run in a
   * fixed order: account metadata into the remote "accounts" sub-filesystem, server files, map
   * files, then backup stats. Each step returns early once a stop is requested.
   */
  private void uploadArchives(ZxVFS remoteFs, String backupPath) throws ZxError
  {
    AbsolutePath path = new AbsolutePath( backupPath );
    Directory backupRoot = this.fsFactory.build( FileBlobStoreDescriptor.build( path ).getContainer() ).getRoot();
    OperationStopper operationStopper = getOperationStopper();
    uploadMetadataArchives( remoteFs.subFS( "accounts" ), backupPath, path, operationStopper );

    uploadServerFiles( remoteFs, backupRoot, operationStopper );
    uploadMapFiles( remoteFs, backupRoot, operationStopper );
    uploadBackupStats( remoteFs, backupRoot, operationStopper );
  }

  private void uploadBackupStats( ZxVFS remoteFs, Directory backupRoot, OperationStopper operationStopper )
  {
    if ( operationStopper.isStopping() )
    {
      return;
    }

    ZELog.backup.info( "Uploading backup stats file" );
    // The stats file is the "backupstat" entry in the local backup root.
    File backupStats = backupRoot.resolveFile( "backupstat" );
    this.metadataOnRemoteVolume.uploadBackupStats( remoteFs, backupStats );
  }

  private void uploadMetadataArchives( ZxVFS remoteFs, String backupPath, AbsolutePath path,
                                       OperationStopper operationStopper )
    throws OperationBlockingError
  {
    if ( operationStopper.isStopping() )
    {
      return;
    }
    ZELog.backup.info( "Uploading metadata archives" );
    try
    {
      // Account ids from the provider are put into a HashSet, which removes duplicates. The
      // callback bumps accountArchives once per invocation. Any failure becomes an
      // OperationBlockingError, which aborts the migration.
      this.metadataOnRemoteVolume
        .uploadAccountsMetadata( new HashSet<>( this.backupAccountIdProvider.getAccounts( backupPath ) ),
                                 remoteFs, path, 1, mThreads, getOperationStopper(), __ -> {
                                   update( "accountArchives", accountArchives );
                                   mFeedbackProvider.update();
                                 } );
    }
    catch ( Exception e )
    {
      ZELog.backup.err( "Error uploading account metadata archives" );
      throw new OperationBlockingError( e );
    }

  }

  private void uploadServerFiles( ZxVFS remoteFs, Directory backupRoot, OperationStopper operationStopper )
    throws ZxError
  {
    if ( operationStopper.isStopping() )
    {
      return;
    }
    ZELog.backup.info( "Uploading server configurations" );
    // Does nothing when the local backup root has no "server" directory.
    Directory serverDir = backupRoot.resolveDirectory( "server" );
    if ( serverDir.exists().syncAndGet() )
    {
      final Directory remoteServerDir = remoteFs.getRoot().resolveDirectory( "server" );
      Set<String> alreadyUploaded;
      // Names already in the remote "server" directory are skipped. When that directory does not
      // exist, it is created and nothing is skipped.
      if ( remoteServerDir.exists().syncAndGet() )
      {
        Iterator<File> fileIterator = remoteServerDir.fileIterator().syncAndGet();
        alreadyUploaded = new HashSet<>();
        while ( fileIterator.hasNext() )
        {
          alreadyUploaded.add( fileIterator.next().getName() );
        }
      }
      else
      {
        remoteServerDir.createRecursive().syncAndGet();
        alreadyUploaded = Collections.emptySet();
      }

      // skippedServerConfig starts at the number of remote files found and grows by one for each
      // upload that fails.
      this.skippedServerConfig.set( alreadyUploaded.size() );
      this.mStats.putLong( "skippedServerConfig", this.skippedServerConfig.get() );
      this.mFeedbackProvider.update();

      // Skips remote-present names, dot files and lost+found. The iterator is wrapped in
      // StoppableIterator with the operation's stopper.
      Iterator<File> serverDirFiles =
        StoppableIterator.wrap(
          new FilteredIterator<>(
            new Filter<File>()
            {
              @Override
              public boolean filterOut( File itemInfo )
              {
                String fileName = itemInfo.getName();
                return alreadyUploaded.contains( fileName )
                  || fileName.startsWith( "." )
                  || fileName.equals( "lost+found" );
              }

              @Override
              public void setChildFilter( Filter<File> filter )
              {
              }
            },
            serverDir.fileIterator().syncAndGet()
          ),
          getOperationStopper()
        );

      // A failed upload is logged and counted as skipped. It does not fail the operation.
      ConsumerQueue<File> queue = mActivityManager.createNewConsumerQueue(
        file -> {
          try
          {
            metadataOnRemoteVolume.uploadServerConfig( file, remoteFs );
            update( "serverConfig", serverConfig );
          }
          catch ( Exception e1 )
          {
            ZELog.backup.err( "Unable to upload " + file.getName() + "\n" + ZEUtils.exceptionToString( e1 ) );
            update( "skippedServerConfig", skippedServerConfig );
          }
          mFeedbackProvider.update();
        }, mThreads, 100, "Upload server configurations consumer queue"
      );

      try
      {
        while ( serverDirFiles.hasNext() )
        {
          queue.add( serverDirFiles.next() );

        }
        queue.finish();
      }
      catch ( InterruptedException e )
      {
        throw new OperationBlockingError( e );
      }
    }
  }

  private void uploadMapFiles( ZxVFS remoteFs, Directory backupRoot, OperationStopper operationStopper )
    throws ZxError
  {
    if ( operationStopper.isStopping() )
    {
      return;
    }
    ZELog.backup.info( "Uploading map files" );
    // Only files directly in the backup root whose names start with "map_" are selected.
    Iterator<File> mapFiles = new FilteredIterator<>(
      new Filter<File>()
      {
        @Override
        public boolean filterOut( File itemInfo )
        {
          return !itemInfo.getName().startsWith( "map_" );
        }
        @Override
        public void setChildFilter( Filter<File> filter )
        {
        }
      }, backupRoot.fileIterator().syncAndGet() );
    try
    {
      // Creates the remote "maps" directory. Errors are ignored, so the upload below is still
      // attempted.
      remoteFs.getRoot().resolveDirectory( "maps" ).createRecursive().syncAndGet();
    }
    catch ( VfsError ignored )
    {
    }
    try
    {
      // The success and failure callbacks bump mapFiles and skippedMapFiles respectively. A
      // failure on one file is logged as a warning and does not stop the rest.
      metadataOnRemoteVolume.uploadMapFiles( mapFiles, remoteFs,
                                             getOperationStopper(),
                                             file -> {
                                               ZELog.backup.debug( "Uploaded map file " + file.getName() );
                                               update( "mapFiles", this.mapFiles );
                                               mFeedbackProvider.update();
                                             },
                                             ( file, exception ) -> {
                                               ZELog.backup
                                                 .warn(
                                                   "Unable to upload map file " + file.getName() + "\n" + ZEUtils
                                                     .exceptionToString(
                                                       exception ) );
                                               update( "skippedMapFiles", skippedMapFiles );
                                               mFeedbackProvider.update();
                                             } );
    }
    catch ( Exception e )
    {
      ZELog.backup.err( "Error uploading map files:" + ZEUtils.exceptionToString( e ) );

    }
  }

  /**
   * Counts the local filtered files whose names are not in alreadyUploaded, and logs that number
   * at debug.
   */
  private void countFilesToUploadOnDirectoryAndLogIt( final Directory directory,
                                                      final Set<String> alreadyUploaded,
                                                      Directory remoteDirectory ) throws VfsError
  {
    // Returns without listing when the configured log level's byte value is above 0. The extra
    // directory walk happens only when it is 0 or below.
    if ( mServerConfig.getLogLevel( mProvisioning.getLocalServer() ).toByte() > 0 )
    {
      return;
    }

    Iterator<File> filteredIterator = new FilteredIterator<>( new Filter<File>()
    {
      @Override
      public boolean filterOut( File itemInfo )
      {
        return alreadyUploaded.contains( itemInfo.getName() );
      }

      @Override
      public void setChildFilter( Filter<File> filter )
      {

      }
    }, getFilteredFileIterator(directory) );
    int i = 0;
    while ( filteredIterator.hasNext() )
    {
      filteredIterator.next();
      i += 1;
    }
    ZELog.backup.debug( "Uploading " + i + " files on " + remoteDirectory.getPath() );
  }
}
