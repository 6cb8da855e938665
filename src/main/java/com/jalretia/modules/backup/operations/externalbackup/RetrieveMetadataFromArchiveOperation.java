/*
 * Restores account metadata from an external backup store into a local destination path. exec
 * builds the source VFS from the store descriptor, creates the destination "accounts" directory,
 * then queues each account id from the backup-file container to workers that copy that account's
 * archives newest first, untar the first one that copies and extracts, and delete the local tar.
 * While the workers run, the main thread copies the "server" directory and the "backupstat" file,
 * then finishes the queue and checks the shared exception receiver. Synchronized lists, atomic
 * counters and a synchronized stats container carry results from the worker threads to the
 * feedback provider and the completion notification.
 */
package com.jalretia.modules.backup.operations.externalbackup;

import com.google.common.collect.Lists;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.CannotRetrieveMetadataForAccountError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.FileOpStatPair;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.SynchronizedContainer;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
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
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.cli.RetrieveMetadataFromArchive;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

public class RetrieveMetadataFromArchiveOperation extends BaseOperation {

  /**
   * Filled with account id, archive filename, human-readable extracted size, extracted file count
   * and a suffix that is empty unless earlier archives failed, e.g. "Account a1 - retrieved
   * archive: x.tar - 2 MB - 40 files - failed to retrieve archives: y.tar".
   */
  private static final String RETRIEVE_INFO_TEMPLATE = "Account %s - retrieved archive: %s - %s - %s files %s";

  private final String mDestination;
  private final int mNumThreads;

  private final FSProvider mFsProvider;
  private final FSFactory mFsFactory;
  private final ActivityManager mActivityManager;

  private final Container mBackupFileValue;
  private final Container mStoreDescriptor;

  /**
   * These four lists are wrapped in Collections.synchronizedList because consumer-queue workers
   * add to them concurrently; an account id can appear more than once when several of its archives
   * fail.
   */
  private final Collection<String> mFileNotInBackupFileAccounts;
  private final Collection<String> mUnableToRetrieveArchiveAccount;
  private final Collection<String> mUnableToDecompressArchiveAccounts;
  private final Collection<String> mRetrievedArchiveAccounts;

  /**
   * Counters incremented through update(), which mirrors each new value into mStats.
   */
  private final AtomicLong mFoundAccounts;
  private final AtomicLong mSuccessfulAccounts;
  private final FeedbackProviderImpl mFeedbackProvider;
  private final OperationStopper mOperationStopper;
  /**
   * Read by the feedback provider through its supplier, so every update() call exposes the latest
   * counters.
   */
  private final Container mStats;
  /**
   * One formatted RETRIEVE_INFO_TEMPLATE line per successfully retrieved account, listed in the
   * completion notification.
   */
  private final List<String> mAccountStats;
  /**
   * Workers record failures here; both the workers and the queuing loop consult it so that one
   * recorded failure stops further work.
   */
  private final ExceptionReceiver mExceptionReceiver;


  public RetrieveMetadataFromArchiveOperation(String origin, String requesterAddress,
    Set<String> additionalNotificationAddresses, FSFactory fsFactory, FSProvider fsProvider,
    ActivityManager activityManager, OperationStopperFactory operationStopperFactory,
    int numThreads, String destination, Container sourceStoreDescriptor, Container backupFileValue) {
    super(new OperationInfo(
      new OperationId(),
      "retrieveMetadataFromArchive",
      "Retrieve Metadata From Archive",
      ModuleName.BACKUP, true, true, additionalNotificationAddresses, origin, requesterAddress,
      new OperationGroupSet(OperationGroup.BACKUP),
      true,
      false
    ));

    mFsFactory = fsFactory;
    mFsProvider = fsProvider;
    mActivityManager = activityManager;
    mNumThreads = numThreads;
    mDestination = destination;
    mStoreDescriptor = sourceStoreDescriptor;
    mBackupFileValue = backupFileValue;

    mFileNotInBackupFileAccounts = Collections.synchronizedList(new ArrayList<>());
    mUnableToRetrieveArchiveAccount = Collections.synchronizedList(new ArrayList<>());
    mUnableToDecompressArchiveAccounts = Collections.synchronizedList(new ArrayList<>());
    mRetrievedArchiveAccounts = Collections.synchronizedList(new ArrayList<>());
    mFoundAccounts = new AtomicLong(0);
    mSuccessfulAccounts = new AtomicLong(0);
    mStats = new SynchronizedContainer();
    // The supplier returns the same mStats instance each time, so feedback reflects values written
    // by any thread.
    mFeedbackProvider = new FeedbackProviderImpl(() -> mStats);
    mOperationStopper = operationStopperFactory
      .createOperationStopper(getOperationInfo().getId());
    mAccountStats = Collections.synchronizedList(new ArrayList<>());
    mExceptionReceiver = new SingleExceptionReceiver();
  }

  @Nonnull
  @Override
  public Container exportParameters() {
    // Exports origin, notification addresses, thread count, destination and source store
    // descriptor under fixed keys.
    Container container = new ContainerImpl();

    final OperationInfo operationInfo = getOperationInfo();
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    container.putListString("additionalNotificationAddresses",
      operationInfo.getAdditionalNotificationAddresses());

    container.putLong("numThreads", mNumThreads);
    container.putString("destination", mDestination);
    container.putContainer("sourceStoreDescriptor", mStoreDescriptor);

    return container;
  }

  @Nullable
  @Override
  public FeedbackProvider getFeedbackProvider() {
    return mFeedbackProvider;
  }

  @Nonnull
  @Override
  public OperationStopper getOperationStopper() {
    return mOperationStopper;
  }

  @Nullable
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel) {
    // Overrides only the completion and exception notifications; other notification kinds come
    // from GenericNotificationBuilderFactory with the CLI progress template.
    return new GenericNotificationBuilderFactory(this, RetrieveMetadataFromArchive.sProgressTemplate) {
      @Nonnull
      @Override
      public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime) {
        final GenericNotificationBuilder builder = new GenericNotificationBuilder();

        builder.appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
          .appendSubject(
            (sb, sl) -> sb.append(" completed.")
          );

        builder.append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
          .append(new GenericCompletedNotificationPart(queuedTime, startTime, mOperation.getOperationInfo()))
          .append(
            (sb, sl) ->
              sb.append("\n\nStatistics:\n")
                .append(TextUtils.formatText(mFeedbackTemplate,
                  ZEUtils
                    .cloneMap(mOperation.getFeedbackProvider().getFeedback()),
                  null)).append("\n\n")
          );

        // The per-account summary is added only when no worker recorded an exception.
        if(!mExceptionReceiver.hasExceptions())
          builder.append(
            (sb, sl) -> {
              sb.append("Account retrieve information:");
              mAccountStats.forEach(accountStatsLog -> sb.append("\n - ").append(accountStatsLog));
            }

          );

        return builder;
      }

      @Nonnull
      @Override
      public NotificationBuilder ntOperationException(long queueTime, long startTime,
        Throwable t) {
        final NotificationBuilder builder = super.ntOperationException(queueTime, startTime, t);
        builder.setSeverityLevel(SeverityLevel.ERROR);

        // Prefers the first exception recorded by a worker over the thrown Throwable; the full
        // stack trace is printed only at DEBUG severity, otherwise just the message.
        builder.append((sb, sl) -> {
          sb.append("\n\nOperation failed because it is not possible to retrieve metadata of all accounts \n");
          if(sl.equals(SeverityLevel.DEBUG) && mExceptionReceiver.hasExceptions())
            sb.append(ZEUtils.exceptionToString(mExceptionReceiver.getExceptionList().get(0)));
          else if(mExceptionReceiver.hasExceptions())
            sb.append(mExceptionReceiver.getExceptionList().get(0).getMessage());
          else
            sb.append(t.getMessage());
        });

        return builder;
      }
    };
  }

  @Nullable
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean verbose) {
    return null;
  }

  @Override
  public void exec() throws OperationBlockingError {
    // Destination files are written through a VFS resolved from the plain destination path, while
    // the source is built from the store descriptor.
    final ZxVFS destinationVFS = mFsProvider.getVFS(new AbsolutePath(mDestination));

    final Directory destinationRoot = destinationVFS.getRoot();

    ZxVFS sourceVFS = null;

    try {
      sourceVFS = mFsFactory.build(mStoreDescriptor);
    } catch (ZxError error) {
      throw new OperationBlockingError(getOperationInfo(), "Unable to access to source archive");
    }

    try {
      // The accounts directory must exist before any worker runs, since each worker creates its
      // own account subdirectory inside it.
      destinationRoot.resolveDirectory("accounts").create().syncAndGet();
    } catch (VfsError vfsError) {
      throw new OperationBlockingError(getOperationInfo(), "Unable to read destination path");
    }

    final Directory accountsDirectoryDestination =
      destinationRoot.resolveDirectory("accounts");
    final ZxVFS sourceAccountsVFS = sourceVFS.subFS("accounts");
    // Worker body, run once per queued account id.
    final ConsumerQueue<String> newConsumerQueue = mActivityManager.createNewConsumerQueue((accountId) -> {
      // Once stopping or after any recorded error, remaining queued ids are drained without doing
      // work.
      if(getOperationStopper().isStopping() || mExceptionReceiver.hasExceptions())
        return;

      mFeedbackProvider.update();
      // Archive names are the account's list in the backup-file container; an account without an
      // entry yields an empty list.
      List<String> filenamesFromNewer = MetadataOnRemoteVolume
        .retrieveFilenamesFromNewer(Lists.newArrayList(mBackupFileValue.optListString(accountId, Collections.emptyList())));

      // No archive names means nothing can be retrieved, so the account is recorded as a failure
      // for the whole operation.
      if (filenamesFromNewer.isEmpty()) {
        mFileNotInBackupFileAccounts.add(accountId);
        ZELog.backup.err("unable to retrieve archive for account " + accountId);
        mExceptionReceiver.continueAfterException(new CannotRetrieveMetadataForAccountError(accountId));
        return;
      }

      // archives are tried newest first; the first one extracted successfully ends the account
      List<String> failedFiles = new ArrayList<>();
      for (String filename : filenamesFromNewer) {
        Directory accountIdDestinationDirectory = accountsDirectoryDestination.resolveDirectory(accountId);
        try {
          // A directory creation failure returns instead of trying the next archive, because every
          // archive for this account needs the same directory.
          accountIdDestinationDirectory.create().syncAndGet();
        } catch (VfsError vfsError) {
          mUnableToRetrieveArchiveAccount.add(accountId);
          ZELog.backup.err("unable to retrieve archive " + filename + "\n" + ZEUtils.exceptionToString(vfsError) );
          mExceptionReceiver.continueAfterException(new OperationBlockingError(vfsError));
          return;
        }

        File destinationFile = accountIdDestinationDirectory.resolveFile(filename);

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

          inputStream = sourceAccountsVFS.getRoot().resolveFile(filename).openInputStreamWrapper();
          outputStream = destinationFile.openOutputStreamWrapper();

          IOUtils.copy(inputStream, outputStream);

        } catch (Exception e) {
          mUnableToRetrieveArchiveAccount.add(accountId);
          ZELog.backup.err("unable to retrieve archive " + filename + "\n" + ZEUtils.exceptionToString(e) );
          failedFiles.add(filename);
          continue;
        }finally {
          // Streams are closed before the local tar is reopened for extraction below.
          ZEUtils.closeQuietly(inputStream, outputStream);
          mFeedbackProvider.update();
        }


        TarArchiveInputStream tarInputStream = null;
        FileOpStatPair decompressStats = null;
        try {

          // Extraction reads the local copy just written, not the source store.
          tarInputStream = new TarArchiveInputStream(destinationFile.openInputStreamWrapper());

          decompressStats = ZEUtils
            .unTarFile(tarInputStream, accountIdDestinationDirectory, true);

        } catch (Exception e) {
          mUnableToDecompressArchiveAccounts.add(accountId);
          ZELog.backup.err("unable to decompress archive " + filename + "\n" + ZEUtils.exceptionToString(e) );
          failedFiles.add(filename);
          continue;
        }finally {
          ZEUtils.closeQuietly(tarInputStream);
          mFeedbackProvider.update();
        }


        // Reached only after both copy and extraction succeeded for this archive.
        mRetrievedArchiveAccounts.add(accountId);
        mFeedbackProvider.update();
        try {
          // Failing to delete the local tar only logs a warning; the account still counts as
          // retrieved.
          accountIdDestinationDirectory.resolveFile(filename).remove().syncAndGet();
        } catch (Exception e) {
          ZELog.backup.warn("unable to delete local archive " + filename + "\n" + ZEUtils.exceptionToString(e) );
        }

        // Example: the third account to succeed stores accountsRetrieved = 3.
        update("accountsRetrieved", mSuccessfulAccounts);

        final String log = String.format(RETRIEVE_INFO_TEMPLATE,
          accountId,
          filename,
          ZEUtils.humanReadableByte(decompressStats.getSize()),
          decompressStats.getNumberOfFiles(),
          failedFiles.isEmpty() ? "" : "- failed to retrieve archives: " + String.join(";", failedFiles));

        ZELog.backup.info(log);
        mAccountStats.add(log);
        // The first successful archive ends the account; older archives are not fetched.
        return;
      }
      // Reached only when every listed archive failed to copy or extract.
      mExceptionReceiver.continueAfterException(new CannotRetrieveMetadataForAccountError(accountId));

    }, mNumThreads, 1000, "Retrieve metadata from archive Consumer Queue");

    try {
      Set<String> keySet = mBackupFileValue.keySet();
      for (String accountId : keySet) {
        // Uses continue rather than break, so once stopping the loop runs through the remaining
        // ids without queuing them.
        if(getOperationStopper().isStopping()) continue;
        // Checked before each add, so a failure reported by a worker stops queuing further
        // accounts.
        mExceptionReceiver.throwsBlockingErrorIfNeeded();
        update("accountsFound", mFoundAccounts);
        newConsumerQueue.add(accountId);
      }

      // Server configuration and backup stats are copied on this thread while workers may still be
      // extracting accounts.
      retrieveServerConfiguration(sourceVFS, destinationRoot);
      retrieveBackupStats(sourceVFS, destinationRoot);

      // Queue finishing is done before the final error check, so failures from the last accounts
      // are seen by the check below.
      newConsumerQueue.finish();

      mFeedbackProvider.update();
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    } catch (InterruptedException e) {
      throw new OperationBlockingError(e);
    }

    // Fails even without recorded exceptions, e.g. when the backup-file container has no keys or
    // the operation was stopped before any account succeeded.
    if(mRetrievedArchiveAccounts.isEmpty()){
      throw new OperationBlockingError(getOperationInfo(), "Unable to retrieve any account archives");
    }
  }

  /**
   * Increments first, then stores: a counter at 4 becomes 5 and 5 is written under the key.
   */
  private void update(String key, AtomicLong value) {
    mStats.putLong(key, value.incrementAndGet());
  }

  /**
   * Copies the source "server" directory into a newly created destination "server" directory; any
   * VFS error blocks the operation.
   */
  private void retrieveServerConfiguration(ZxVFS sourceVFS, Directory destinationRoot)
    throws OperationBlockingError {
    Directory serverSourceDirectory = sourceVFS.getRoot().resolveDirectory("server");
    Directory serverDestinationDirectory = destinationRoot.resolveDirectory("server");

    try {
      serverDestinationDirectory.createRecursive().syncAndGet();
      serverSourceDirectory.copy(serverDestinationDirectory).syncAndGet();
    } catch (VfsError vfsError) {
      throw new OperationBlockingError(getOperationInfo(), "Unable to retrieve server archive\n" + ZEUtils.exceptionToString(vfsError));
    }
  }

  /**
   * Copies the single "backupstat" file after creating an empty destination file; any VFS error
   * blocks the operation.
   */
  private void retrieveBackupStats(ZxVFS sourceVFS, Directory destinationRoot)
    throws OperationBlockingError {
    File statsSourceFile = sourceVFS.getRoot().resolveFile("backupstat");
    File statsDestinationFile = destinationRoot.resolveFile("backupstat");

    try {
      statsDestinationFile.create().syncAndGet();
      statsSourceFile.copy(statsDestinationFile).syncAndGet();
    } catch (VfsError vfsError) {
      throw new OperationBlockingError(getOperationInfo(), "Unable to retrieve backup stats file \n" + ZEUtils.exceptionToString(vfsError));
    }
  }
}
