/*
 * Keeps per-account metadata archives and a JSON index named backup_file on the local server's
 * remote archiving volume. The index maps each account id to its list of archive names.
 * retrieveBackupFile downloads and parses the index, callers change it, and uploadBackupFile
 * writes it back. addAccountsMetadata tars each account's local folder onto the volume, on the
 * calling thread for one account or through a consumer queue for more, trims each list to the
 * configured copy count and deletes the dropped archives. One reentrant lock covers reading and
 * writing the index and a whole metadata run, while other methods copy or purge server config,
 * stats and map files on the same volume.
 */
package com.jalretia.modules.backup.operations.scan;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tordara.fasterxml.jackson.datatype.container.ContainerModule;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.FileOpStatPair;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Optional;
import com.jalretia.lib.StoppableIterator;
import com.jalretia.lib.SynchronizedContainer;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.json.KindObjectMapper;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.services.bulkdelete.AttributeVFSIdentifier;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteService;
import com.jalretia.utils.DeepCopy;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.FSProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Clock;

@Singleton
public class MetadataOnRemoteVolume {

   /**
    * Shared mapper with ContainerModule registered; it is used only to parse the downloaded
    * backup_file into a Container, while writing goes through Container.toJsonString.
    */
   private static final ObjectMapper sObjectMapper;

   private final ConfigProvider mConfigProvider;
   private final Provisioning   mProvisioning;
   private final FSProvider     mFsProvider;
   private final Clock          mClock;
   private final ZENotifier     mZeNotifier;

   private final BulkDeleteService               mBulkDeleteService;
   /**
    * Built once from the local server's id; every bulk delete in this class passes it so the
    * service targets this server's archiving store.
    */
   private final AttributeVFSIdentifier         mBackupMetadataStoreIdentifier;
   private final ActivityManager                mActivityManager;
   /**
    * Reentrant, so a thread already holding it in addAccountsMetadata or
    * removeAccountsFromBackupFile can enter retrieveBackupFile and uploadBackupFile again, while
    * other threads wait for the whole run.
    */
   private final ReentrantLock                  mLock;

   /**
    * Used both to format archive names and to parse them back in getTimestampFromName, so a
    * pattern change alters both sides; the zone is the JVM default and the year has two digits.
    * The pattern contains underscores, which is why getTimestampFromFileName cuts at the first
    * one.
    */
   public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter
      .ofPattern( "dd_MM_yy'#'HH_mm_ss" )
      .withZone( ZoneId.systemDefault() );

   /**
    * Filled in performSingleUpload with account name or id, archive name, readable size, file
    * count and the suffix listing archives marked for removal.
    */
   public static final  String UPLOAD_INFO_TEMPLATE = "Account %s - uploaded archive: %s - %s - %s files %s";
   /**
    * Name of the JSON index at the volume root and of its temporary local copy in the backup path.
    */
   public static final  String BACKUP_FILE          = "backup_file";

   static {
      sObjectMapper = new KindObjectMapper();
      sObjectMapper.registerModule(new ContainerModule());
   }

   @Inject
   public MetadataOnRemoteVolume( ConfigProvider configProvider, Provisioning provisioning, AttributeList attributeList, FSProvider fsProvider,
      Clock clock, ZENotifier zeNotifier, BulkDeleteService bulkDeleteService, ActivityManager activityManager
   ) {
      mConfigProvider = configProvider;
      mProvisioning = provisioning;
      mFsProvider = fsProvider;
      mClock = clock;
      mZeNotifier = zeNotifier;
      mBulkDeleteService = bulkDeleteService;
      // The identifier is fixed at construction, so it keeps the id of the server that was local
      // at that moment.
      mBackupMetadataStoreIdentifier = new AttributeVFSIdentifier( attributeList.backupArchivingStore.buildAttributeInstanceId(
         ConfigType.server, mProvisioning.getLocalServer().getId()
      ) );
      mActivityManager = activityManager;
      mLock = new ReentrantLock();
   }

   // Parses the timestamp from a name like <accountId>_<timestamp>.tar.gz, 0 if it can't be parsed
   public static long getTimestampFromName( String accountId, String newer ) {
      // Both replace calls remove every occurrence, so for "<id>_<stamp>.tar.gz" only the
      // formatted stamp is left for the parser.
      ZonedDateTime zonedDateTime = ZEUtils.toZonedDateTime(
         newer.replace( accountId + "_", "" )
            .replace( ".tar.gz", "" ),
         DATE_TIME_FORMATTER
      );
      // Unparsed names fall back to 0, which makes them sort as the oldest in retrieveFilename.
      if ( Objects.nonNull( zonedDateTime ) ) {
         return zonedDateTime.toInstant().toEpochMilli();
      }
      return 0L;
   }

   /**
    * Reads the server config on each call, so a config change applies at the next check.
    */
   public boolean isRemoteMetadataEnabled() {
      return mConfigProvider.getServerConfig().isBackupArchivingEnabled(
         mProvisioning.getLocalServer()
      );
   }

   /**
    * Downloads backup_file from the volume root and returns it as a SynchronizedContainer that
    * worker threads share; a missing remote file gives an empty container, which callers treat as
    * an index with no accounts.
    */
   public SynchronizedContainer retrieveBackupFile( ZxVFS fs )
      throws ZxError {
      mLock.lock();
      try {
         File backupFile = fs.getRoot().resolveFile( BACKUP_FILE );
         if ( ! backupFile.exists().syncAndGet() ) {
            return new SynchronizedContainer();
         }

         String backupPath = mConfigProvider.getServerConfig().getBackupPath( mProvisioning.getLocalServer() );
         // The download goes through a local file under the configured backup path, so that
         // directory has to be reachable and writable.
         File   localBackupFile = mFsProvider.getDirectory( new AbsolutePath( backupPath ) ).resolveFile( BACKUP_FILE );

         // If backup_file already exist remove it
         if ( localBackupFile.exists().syncAndGet() ) {
            // Removing an old local copy first means the copy below never meets an existing
            // target.
            localBackupFile.remove().syncAndGet();
         }

         // Copy remote backup_file to local backup folder
         backupFile.copy( localBackupFile ).syncAndGet();

         // Retrieve local copy
         SynchronizedContainer backupFileValue;
         try {
            // The parsed Container is deep-copied into a SynchronizedContainer because concurrent
            // performSingleUpload calls update it.
            backupFileValue = DeepCopy.cloneContainerToSynchronized(
               sObjectMapper.readValue( localBackupFile.openInputStreamWrapper(), Container.class )
            );
         } catch ( IOException e ) {
            // A parse or read IOException reaches the caller as a ZxError through
            // VfsError.wrapIfNeeded.
            throw VfsError.wrapIfNeeded( e );
         }
         // Try to delete local copy, not an issue if this operation fail
         try {
            localBackupFile.remove().syncAndGet();
         } catch ( Exception e ) {
            ZELog.backup.warn( "Unable to delete local backup_file" );
         }
         return backupFileValue;
      } finally {
         mLock.unlock();
      }
   }

   /**
    * Deletes, through the bulk-delete service, every archive listed for the account in the remote
    * index; the index entry itself is left as it is, and removeAccountsFromBackupFile is what
    * drops entries.
    */
   public void purgeAccount( ZimbraId zimbraAccountId )
      throws ZxError {
      if ( ! isRemoteMetadataEnabled() ) {
         return;
      }
      Server       localServer  = mProvisioning.getLocalServer();
      ServerConfig serverConfig = mConfigProvider.getServerConfig();
      ZxVFS        fs           = serverConfig.buildArchivingMetadataVolume( localServer );

      Container backupFile = retrieveBackupFile(
         fs
      );
      String  accountId           = zimbraAccountId.getId();
      // An account missing from the index yields the empty default list, so nothing is deleted.
      Iterable<String> accountListFiles = backupFile.optListString(
         accountId,
         Collections.emptyList()
      );

      // delete the archives listed for the account
      for (String  file: accountListFiles) {
         mBulkDeleteService.deleteFile(
            mBackupMetadataStoreIdentifier,
            fs.getRoot().resolveFile( file ).getPath()
         );
      }
   }

   /**
    * Drops the given ids from the index and writes it back, holding the lock from download to
    * upload so other lock holders can't write the index in between.
    */
   public void removeAccountsFromBackupFile( Set<String> accountIds ) {
      if ( ! isRemoteMetadataEnabled() ) {
         return;
      }
      mLock.lock();
      try {
         Server       localServer  = mProvisioning.getLocalServer();
         ServerConfig serverConfig = mConfigProvider.getServerConfig();
         ZxVFS        fs           = serverConfig.buildArchivingMetadataVolume( localServer );

         Container backupFile = retrieveBackupFile( fs );
         accountIds.forEach( backupFile::remove );
         uploadBackupFile( backupFile );

         // Reached only when retrieval and upload both succeeded; a ZxError skips the notification
         // and is only logged.
         mZeNotifier.notify( buildRemoteBackupPurgeNotification( accountIds ) );
      } catch ( ZxError zxError ) {
         ZELog.backup.warn( ZEUtils.exceptionToString( zxError ) );
      } finally {
         mLock.unlock();
      }
   }

   /**
    * The body lists the ids joined by a comma and a space, at INFORMATION severity.
    */
   private Notification buildRemoteBackupPurgeNotification( Collection<String> accountIds ) {
      return new ZESimpleNotification(
         NotificationGroup.BACKUP,
         ModuleName.BACKUP.getCommercialName() + " Notification, Accounts purged from backup archive",
         "Accounts purged: " + StringUtils.join( accountIds, ", " ),
         SeverityLevel.INFORMATION, null, Collections.emptySet()
      );
   }

   /**
    * Resolves the volume from current config and skips the upload when archiving is off.
    */
   private void uploadBackupFile(Container backupFileValue)
      throws ZxError {
      Server       localServer    = mProvisioning.getLocalServer();
      ServerConfig serverConfig   = mConfigProvider.getServerConfig();
      if ( ! isRemoteMetadataEnabled() ) {
         return;
      }
      uploadBackupFile( backupFileValue, serverConfig.buildArchivingMetadataVolume( localServer ) );
   }

   /**
    * Writes the container as UTF-8 JSON over the remote backup_file, making up to four attempts.
    */
   private void uploadBackupFile( Container backupFileValue, ZxVFS fs ) throws ZxError {
      mLock.lock();
      try {
         File backupFile = fs.getRoot().resolveFile( BACKUP_FILE );

         // Holds the last failure; a successful attempt resets it, so the check after the loop
         // throws only when all four attempts failed.
         Exception exception = null;
         // retry the upload a few times before giving up
         int retries = 4;
         for (int i = 0; i < retries; i++) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
               // The JSON string is rebuilt for each attempt, so every try starts from a fresh
               // stream.
               inputStream = IOUtils.toInputStream( backupFileValue.toJsonString(), "UTF-8" );
               outputStream = backupFile.openOutputStreamWrapper();
               IOUtils.copy( inputStream, outputStream );
               // Closing inside the try makes a failed final write to the remote count as a failed
               // attempt and trigger a retry; the quiet closes in finally only clean up.
               outputStream.close();
               exception = null;
               break;
            } catch (Exception e) {
               exception = e;
            } finally {
               ZEUtils.closeQuietly( inputStream );
               ZEUtils.closeQuietly( outputStream );
            }
         }

         if (Objects.nonNull(exception)) {
            // The last attempt's exception becomes the cause of the GenericError thrown to the
            // caller.
            GenericError error = new GenericError( exception );
            error.initCause( exception );
            throw error;
         }
      } finally {
         mLock.unlock();
      }
   }

   /**
    * Runs a metadata archiving pass under the lock, reading path, copy limit and thread count from
    * server config, and turns the outcome into a completed or failed notification instead of
    * throwing.
    */
   public void addAccountsMetadata( Set<String> accounts, OperationStopper stopper ) {
      mLock.lock();
      try {
         if ( ! isRemoteMetadataEnabled() ) {
            return;
         }

         Server       localServer           = mProvisioning.getLocalServer();
         ServerConfig serverConfig          = mConfigProvider.getServerConfig();
         String       backupPath            = serverConfig.getBackupPath( localServer );
         long         maxMetadataArchivesNumber = serverConfig.getMaxMetadataArchivesNumber( localServer );
         // The thread count is read as an Integer and widened to long; uploadAccountsMetadata
         // casts it back to int.
         long         threadsNumber         = serverConfig.getBackupMetadataArchivingThreadsNumber( localServer ).intValue();

         List<String> statistics = uploadAccountsMetadata(
            accounts,
            serverConfig.buildArchivingMetadataVolume( localServer ),
            new AbsolutePath( backupPath ),
            maxMetadataArchivesNumber,
            threadsNumber,
            stopper,
            id -> ZELog.backup.debug( "Uploaded account " + id + " archive" )
         );
         mZeNotifier.notify( buildRemoteBackupCompletedNotification( statistics ) );
      } catch ( Exception error ) {
         // Any exception rethrown from uploadAccountsMetadata lands here, and its message becomes
         // the notification body.
         mZeNotifier.notify( buildRemoteBackupFailedNotification( error ) );
         ZELog.backup.err( "Unable to copy metadata on remote\n" + ZEUtils.exceptionToString( error ) );
      } finally {
         mLock.unlock();
      }
   }

   /**
    * Uploads one archive per account to remoteFs, updates the index and returns one log line per
    * account whose upload completed.
    */
   public List<String> uploadAccountsMetadata(
      Set<String> accounts, ZxVFS remoteFs, AbsolutePath backupPath,
      long maxMetadataArchiveNumber, long threads, OperationStopper operationStopper, Consumer<String> onSuccessfulAccount )
      throws ZxError, InterruptedException {
      SynchronizedContainer backupFileValue = retrieveBackupFile( remoteFs );
      Directory accountsDirectory =
         mFsProvider.getDirectory( backupPath )
         .resolveDirectory( "accounts" );

      // create remote directory
      if ( ! remoteFs.getRoot().exists().syncAndGet() ) {
         // The volume root is created before any tar or index is written to it.
         remoteFs.getRoot().createRecursive().syncAndGet();
      }

      // Taken once, so every archive of a run carries the same stamp in its name.
      long                  timestamp  = mClock.getCurrentTime().getTimeInMillis();
      ExceptionReceiver     exceptionReceiver = new SingleExceptionReceiver();
      int                   size       = accounts.size();
      List<String>          statistics = Collections.synchronizedList(new ArrayList<>( size ));

      // One account runs on the calling thread and writes straight into statistics, and
      // onSuccessfulAccount is called only in the queue branch; an empty set takes the queue
      // branch with nothing added.
      if ( 1 == size ) {
         String accountId = accounts.iterator().next();
         performSingleUpload(
            accountId,
            timestamp,
            remoteFs,
            accountsDirectory, backupFileValue,
            maxMetadataArchiveNumber, exceptionReceiver, statistics
         );
         // A blocking error from the single account throws here, so in that case the index upload
         // at the end of the method is not reached.
         exceptionReceiver.throwsBlockingErrorIfNeeded();
      } else {
         ConsumerQueue<String> consumerQueue = mActivityManager.createNewConsumerQueue(
            ( accountId ) -> {
               // Once any account has failed or a stop is requested, later queue items return at
               // once, and their archives are neither written nor added to the index.
               if ( exceptionReceiver.hasExceptions() || operationStopper.isStopping() ) {
                  return;
               }
               // Each worker gets its own list, so an account that failed before its log line was
               // added leaves no statistics behind.
               List<String> accountStatistics = new ArrayList<>();
               performSingleUpload(
                  accountId,
                  timestamp,
                  remoteFs,
                  accountsDirectory, backupFileValue,
                  maxMetadataArchiveNumber, exceptionReceiver, accountStatistics
               );
               // Only an account whose upload completed adds its statistics line.
               if ( ! accountStatistics.isEmpty() ) {
                  // statistics is a synchronized list because workers add to it at the same time.
                  statistics.addAll( accountStatistics );
                  onSuccessfulAccount.accept(accountId);
               }
            },
            Math.min( size, (int) threads ), 100,
            "Metadata archive upload consumer queue"
         );
         for ( String accountId : accounts ) {
            // On failure or stop, continue runs through the rest of the ids without queueing them.
            if ( exceptionReceiver.hasExceptions() || operationStopper.isStopping() ) {
               continue;
            }
            consumerQueue.add( accountId );
         }
         consumerQueue.finish();
      }

      // The remote backup_file is rewritten for a stopped or failed run too, so it matches the
      // archives already uploaded and deleted.
      uploadBackupFile( backupFileValue, remoteFs );
      // A recorded blocking error throws here, after the backup_file upload above.
      exceptionReceiver.throwsBlockingErrorIfNeeded();

      return statistics;
   }

   /**
    * Writes the account's tar, records the new name in the shared index while taking out the
    * oldest names beyond the limit, deletes those archives and logs a summary line. Any exception
    * goes to the receiver instead of propagating, so one failing account doesn't end a worker.
    */
   private void performSingleUpload(
      String accountId, long timestamp,
      ZxVFS remoteFs, Directory accountsDirectory,
      Container backupFileValue,
      long maxMetadataArchivesNumber,
      ExceptionReceiver exceptionReceiver, List<String> statistics ) {
      try {

         // build upload file name
         String filename = formatFileName( accountId, timestamp );

         // upload the account backup folder
         FileOpStatPair uploadStats = uploadAccountMetadata( accountId, filename, remoteFs, accountsDirectory );

         // The index changes only after the upload returns, so a failed tar write leaves the
         // account's list as it was. Without a local account folder nothing is uploaded, yet the
         // name is still added.
         Collection<String> filesToRemove = updateBackupFile( backupFileValue, accountId, filename, maxMetadataArchivesNumber );
         if ( ! filesToRemove.isEmpty() ) {      // remove marked files
            filesToRemove.forEach( file -> {
               // Re-reads the setting for each file: when archiving is on, the delete goes through
               // the bulk-delete service, and otherwise the volume removes the file directly.
               if ( mConfigProvider.getServerConfig().isBackupArchivingEnabled( mProvisioning.getLocalServer() ) ) {
                  mBulkDeleteService.deleteFile(
                     mBackupMetadataStoreIdentifier,
                     remoteFs.getRoot().resolveFile( file ).getPath()
                  );
               } else {
                  // This removal is asynchronous and not awaited; the listener only logs a
                  // failure.
                  remoteFs.getRoot()
                     .resolveFile( file ).remove()
                        .addListener( future -> {
                        if ( ! future.isSuccess() ) {
                           ZELog.backup.warn( "Unable to delete " + file );
                        }
                     } );
               }
            } );
         }

         // Names the account by its name when the lookup maps to one and by its id otherwise,
         // followed by archive name, readable size, file count and the removal suffix.
         String log = String.format(
            UPLOAD_INFO_TEMPLATE,
            Optional.of( mProvisioning.getAccountById( accountId ) )
               .map( Account::getName )
               .orElse( accountId ),
            filename,
            ZEUtils.humanReadableByte( uploadStats.getSize() ),
            uploadStats.getNumberOfFiles(),
            filesToRemove.isEmpty()
               ? ""
               : "- archives marked for remove: " +
               String.join( ";", filesToRemove )
         );
         ZELog.backup.info( log );
         // Added only after every earlier step succeeded; the queue branch relies on this to tell
         // which accounts completed.
         statistics.add( log );

      } catch ( Exception e ) {
         // Recording the exception makes the hasExceptions checks in uploadAccountsMetadata skip
         // the remaining accounts and lets throwsBlockingErrorIfNeeded decide whether to throw.
         exceptionReceiver.continueAfterException( e );
      }
   }

   /**
    * WARNING severity, and the body carries only the exception message.
    */
   private Notification buildRemoteBackupFailedNotification( Throwable t ) {
      return new ZESimpleNotification(
         NotificationGroup.BACKUP,
         ModuleName.BACKUP.getCommercialName() + " Notification, backup metadata archiving failed",
         "Backup metadata archiving failed: " + t.getMessage(),
         SeverityLevel.WARNING, null, Collections.emptySet()
      );
   }

   /**
    * The body points at the CLI command and lists each account line under a " - " bullet.
    */
   private Notification buildRemoteBackupCompletedNotification( List<String> accountUploadStats ) {
      StringBuilder sb = new StringBuilder();
      sb.append( "Backup metadata archiving successfully complete, you can retrieve backup metadata using the command 'zxsuite backup retrieveMetadataFromArchive'" )
         .append( "\nMetadata currently archived:" );
      accountUploadStats.forEach( ( str ) -> sb.append( "\n - " ).append( str ) );
      return new ZESimpleNotification(
         NotificationGroup.BACKUP,
         ModuleName.BACKUP.getCommercialName() + " Notification, metadata archiving complete",
         sb.toString(),
         SeverityLevel.INFORMATION, null, Collections.emptySet()
      );
   }

   /**
    * Streams the local accounts/<accountId> folder straight into a tar on the remote volume under
    * filename and returns the size and file count gathered while adding. Without a local folder
    * nothing is written and an empty FileOpStatPair is returned.
    */
   public FileOpStatPair uploadAccountMetadata( String accountId, String filename, ZxVFS remote_fs, Directory accounts_dir )
      throws VfsError {
      Directory accountDir = accounts_dir.resolveDirectory( accountId );
      if ( accountDir.exists().syncAndGet() ) {
         File                       remote_file  = remote_fs.getRoot().resolveFile( filename );
         TarArchiveOutputStream     outputStream = null;
         try {
            outputStream = new TarArchiveOutputStream( remote_file.openOutputStreamWrapper() );
            FileOpStatPair fileOpStats = ZEUtils.addDirectoryToTar( accountDir, outputStream );
            // finish() writes the tar trailer; close() then reports a failed remote write.
            outputStream.finish();
            outputStream.close();
            return fileOpStats;
         } catch ( IOException e ) {
            throw VfsError.wrapIfNeeded( e );
         } finally {
            // Covers the error path, where the stream would otherwise stay open.
            ZEUtils.closeQuietly( outputStream );
         }
      }
      return new FileOpStatPair();
   }

   /**
    * Takes the account's list, marks the oldest names so that at most copiesToKeep remain once the
    * new name is added, and returns the marked names. For example, with copiesToKeep 3 and names
    * a, b, c, removeCount is 3 − 3 + 1 = 1, so the oldest is marked and the new name brings the
    * list back to 3.
    */
   @VisibleForTesting
   public static Collection<String> updateBackupFile(
      Container backupFileValue, String accountId, String filename, long copiesToKeep ) {
      Collection<String> fileToRemove = new ArrayList<>();
      // Copied so that changes happen on a local list, which putListString then writes back.
      List<String> fileNames = Lists.newArrayList(
         backupFileValue.optListString(
            accountId, new ArrayList<>()  ) );


      if ( fileNames.size() >= copiesToKeep ) {
         // purge the oldest ones
         long removeCount = fileNames.size() - copiesToKeep + 1;
         // The empty check ends the loop when copiesToKeep is 0 or less; for example, 2 names with
         // copiesToKeep 0 give removeCount 3 but only 2 removals.
         for ( int i = 0; i < removeCount && ! fileNames.isEmpty(); ++i ) {
            // The list is non-empty here, so retrieveOldestFilename returns a value for get.
            String oldestFileName = retrieveOldestFilename( fileNames ).get();
            fileToRemove.add( oldestFileName );
            // remove drops only the first equal entry, so a duplicated name takes two iterations
            // to go.
            fileNames.remove( oldestFileName );
         }
      }

      // add the new one
      fileNames.add( filename );
      backupFileValue.putListString( accountId, fileNames );

      return fileToRemove;
   }

   /**
    * Builds "<accountId>_<stamp>.tar.gz" with second resolution, so two calls for one account
    * within the same second give the same name.
    */
   public static String formatFileName( String accountId, long timestamp ) {
      return String.format(
         "%s_%s.tar.gz",
         accountId,
         DATE_TIME_FORMATTER.format(
            Instant.ofEpochMilli( timestamp )
         )
      );
   }

   /**
    * The same names in newest-first order.
    */
   public static List<String> retrieveFilenamesFromNewer( List<String> fileNames ) {
      return retrieveFilename( fileNames, true );
   }

   /**
    * Empty input gives an empty Optional; names whose stamp doesn't parse count as 0 and so come
    * out as oldest.
    */
   public static Optional<String> retrieveOldestFilename( List<String> fileNames ) {
      List<String> orderedFilenames = retrieveFilename( fileNames, false );
      if ( orderedFilenames.isEmpty() ) {
         return Optional.empty();
      }
      return Optional.of( orderedFilenames.get( 0 ) );
   }

   /**
    * Works on a copy, so the caller's list keeps its order. The sort is stable, so names with
    * equal timestamps keep their input order, and newest only reverses the ascending result.
    */
   private static List<String> retrieveFilename( List<String> fileNames, boolean newest ) {
      if ( fileNames.isEmpty() ) {
         return Collections.emptyList();
      }
      ArrayList<String> sortedFilenames = new ArrayList<>( fileNames );
      if ( sortedFilenames.size() > 1 ) {
         // Ordering is by the timestamps parsed from the names. The first entry is what
         // retrieveOldestFilename treats as oldest.
         sortedFilenames.sort( Comparator.comparingLong( MetadataOnRemoteVolume::getTimestampFromFileName ) );
      }
      if ( newest ) {
         Collections.reverse( sortedFilenames );
      }
      return sortedFilenames;
   }

   /**
    * Takes the text before the first underscore as the account id, so "<id>_<stamp>.tar.gz" parses
    * when the id has no underscore; a name without any underscore gives 0.
    */
   private static long getTimestampFromFileName( String fileName ) {
      int separator = fileName.indexOf( '_' );
      return separator < 0 ? 0L : getTimestampFromName( fileName.substring( 0, separator ), fileName );
   }

   /**
    * Resolves the archiving root from current config and logs any failure, including config
    * errors, instead of throwing.
    */
   public void uploadServerConfig( File localServerConfiguration ) {
      try {
         uploadServerConfig( localServerConfiguration, mConfigProvider.getServerConfig().getBackupArchivingRoot(
            mProvisioning.getLocalServer()
         ) );
      } catch ( Exception e ) {
         ZELog.backup.err( ZEUtils.exceptionToString( e ) );
      }
   }

   /**
    * Copies the file into the "server" sub-volume under its own name; errors are only logged.
    */
   public void uploadServerConfig( File localServerConfiguration, ZxVFS remoteFs ) {
      try {
         VfsUtils.copy(
            localServerConfiguration,
            remoteFs.subFS( "server" ).getRoot().resolveFile( localServerConfiguration.getName() )
         ).syncAndGet();
      } catch ( Exception e ) {
         ZELog.backup.err( ZEUtils.exceptionToString( e ) );
      }
   }

   /**
    * Bulk-deletes server/<fileName> on the archiving root, matching the file by name only;
    * failures are logged.
    */
   public void purgeServerConfiguration( String fileName ) {
      if ( ! isRemoteMetadataEnabled() ) {
         return;
      }
      try {
         mBulkDeleteService.deleteFile(
            mBackupMetadataStoreIdentifier,
            mConfigProvider.getServerConfig()
               .getBackupArchivingRoot( mProvisioning.getLocalServer() )
               .subFS( "server" ).getRoot().resolveFile( fileName ).getPath()
         );
      } catch ( Exception e ) {
         ZELog.backup.err( ZEUtils.exceptionToString( e ) );
      }
   }

   /**
    * Skips when archiving is off and otherwise resolves the archiving root from current config;
    * failures are logged.
    */
   public void uploadBackupStats( File stats ) {
      if ( ! isRemoteMetadataEnabled() ) {
         return;
      }
      try {
         uploadBackupStats(
            mConfigProvider.getServerConfig().getBackupArchivingRoot( mProvisioning.getLocalServer() ),
            stats );
      } catch ( Exception e ) {
         ZELog.backup.err( ZEUtils.exceptionToString( e ) );
      }
   }

   /**
    * Copies stats to "backupstat" at the volume root, so every call writes to that same name.
    */
   public void uploadBackupStats( ZxVFS remoteFs, File stats ) {
      try {
         VfsUtils.copy(
            stats,
            remoteFs.getRoot().resolveFile( "backupstat" )
         ).syncAndGet();
      } catch ( Exception e ) {
         ZELog.backup.err( ZEUtils.exceptionToString( e ) );
      }
   }

   /**
    * Skips when archiving is off; the callbacks log successes at debug level and failures with the
    * exception text at warn level.
    */
   public void uploadMapFiles( Iterator<File> fileIterator, OperationStopper operationStopper ) {
      if ( ! isRemoteMetadataEnabled() ) {
         return;
      }
      try {
         uploadMapFiles(
            fileIterator,
            mConfigProvider.getServerConfig().getBackupArchivingRoot( mProvisioning.getLocalServer() ),
            operationStopper,
            file ->
               ZELog.backup.debug( "Uploaded map file " + file.getName() ),
            ( file, exception ) ->
               ZELog.backup.warn( "Unable to upload map file " + file.getName() + "\n" +
                  ZEUtils.exceptionToString( exception ) )
         );
      } catch ( Exception e ) {
         ZELog.backup.warn( ZEUtils.exceptionToString( e ) );
      }
   }

   /**
    * Copies each file into the volume's "maps" directory under its own name, with the stopper
    * applied through StoppableIterator. A failing file goes to onFailedUpload and the loop moves
    * on to the next one.
    */
   public void uploadMapFiles(
      Iterator<File> fileIterator, ZxVFS remoteFs, OperationStopper operationStopper,
      Consumer<File> onSuccessfulUpload, BiConsumer<File, Exception> onFailedUpload ) {
      StoppableIterator.wrap( fileIterator, operationStopper ).forEachRemaining( file -> {
         try {
            ZELog.backup.info( "Archiving map file: " + file.getName() );
            VfsUtils.copy(
               file,
               remoteFs.getRoot().resolveDirectory( "maps" ).resolveFile( file.getName() )
            ).syncAndGet();
            onSuccessfulUpload.accept( file );
         } catch ( Exception e ) {
            onFailedUpload.accept( file, e );
         }
      } );
   }
}
