/*
 * Moves mailbox index directories from a source volume to a destination volume. moveIndexes
 * creates the destination's "0" directory and queues every mailbox whose index volume id equals
 * the source id. After finish returns, it deletes the source "0" directory if it is empty, then
 * raises any blocking error collected by the consumers. Each consumer puts one mailbox into
 * maintenance, suspends mailbox and drive indexing, and waits until neither is running. It then
 * copies the index tree and commits the new index_volume_id in zimbra.mailbox. Indexing and
 * maintenance are restored on every path, and source files are deleted only after a commit.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.modules.drive.services.DriveIndexService;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.utils.ExceptionReceiver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxMaintenance;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.ZimbraException;

public class IndexVolumeMover
{
  /**
   * Passed to createNewConsumerQueue as the consumer count argument, together with 20 and the
   * queue name.
   */
  public static final int CONCURRENT_OPERATIONS = 10;
  private final ZimbraConnectionProvider mZimbraConnectionProvider;
  private final VolumeManager mVolumeManager;
  private final ZEOperation mOp;
  private final ActivityManager mActivityManager;
  private final MailboxManager mMailboxManager;
  private final BlobMoverExceptionReceiver mExceptionReceiver;
  private final DriveIndexService mDriveIndexService;
  /**
   * When true, the destination path is removed with Files.deleteIfExists before copying.
   */
  private final boolean mOverwriteIndexDestination;

  /**
   * Counters updated by consumers go to the operation's context.
   */
  private ZELegacyOperationContext getContext()
  {
    return mOp.getContext();
  }

  public IndexVolumeMover(
    ZEOperation op,
    ActivityManager activityManager,
    MailboxManager mailboxManager,
    BlobMoverExceptionReceiver exceptionReceiver,
    ZimbraConnectionProvider zimbraConnectionProvider,
    VolumeManager volumeManager,
    DriveIndexService driveIndexService,
    boolean overwriteIndexDestination
  )
  {
    mOp = op;
    mActivityManager = activityManager;
    mMailboxManager = mailboxManager;
    mExceptionReceiver = exceptionReceiver;
    mZimbraConnectionProvider = zimbraConnectionProvider;
    mVolumeManager = volumeManager;
    mDriveIndexService = driveIndexService;
    mOverwriteIndexDestination = overwriteIndexDestination;
  }

  public void moveIndexes(StoreAccessor srcVolume, StoreAccessor dstVolume)
    throws ZimbraException, InterruptedException, OperationBlockingError
  {
    // The result of mkdir is ignored, so an existing directory is accepted.
    new File(dstVolume.getRootPath(), "0").mkdir();
    int[] mailboxIds = mMailboxManager.getMailboxIds();

    ConsumerQueue<Integer> newConsumerQueue = mActivityManager.createNewConsumerQueue(
      new IndexMoverConsumer(mOp, dstVolume, mZimbraConnectionProvider, mExceptionReceiver),
      CONCURRENT_OPERATIONS,
      20,
      "IndexMoverConsumer"
    );
    for (int mailboxId : mailboxIds) {
      // The operation state is checked before each mailbox is looked up and queued.
      mOp.checkOperationState();
      Mailbox mailbox = mMailboxManager.getMailboxById(mailboxId);
      short indexVolume = mailbox.getIndexVolume();
      // The source id is parsed as a short on each iteration; a non-numeric id throws
      // NumberFormatException out of this method.
      if (indexVolume == Short.parseShort(srcVolume.getVolumeId())) {
        newConsumerQueue.add(mailboxId);
      }
    }
    newConsumerQueue.finish();
    File srcIndexRootPath = new File(srcVolume.getRootPath(), "0");
    String[] listFile = srcIndexRootPath.list();
    // File.list returns null when the path is not a readable directory, so the source directory is
    // deleted only when it exists and is empty.
    if (Objects.nonNull(listFile) && listFile.length == 0) {

      srcIndexRootPath.delete();
    }
    // Errors that consumers passed to continueAfterException are raised here, after all mailboxes
    // have been handled.
    mExceptionReceiver.throwsBlockingErrorIfNeeded();
  }

  /**
   * This inner class also uses the outer instance's mailbox manager, volume manager, drive index
   * service, overwrite flag and getContext.
   */
  private class IndexMoverConsumer implements ConsumerQueue.Consumer<Integer>
  {
    private final ZEOperation              mOp;
    private final StoreAccessor            mDstStoreAccessor;
    private final ZimbraConnectionProvider mConnectionProvider;
    private final ExceptionReceiver        mExceptionReceiver;

    IndexMoverConsumer(
      ZEOperation op,
      StoreAccessor dstStoreAccessor,
      ZimbraConnectionProvider connectionProvider,
      ExceptionReceiver exceptionReceiver
    )
    {
      mOp = op;
      mDstStoreAccessor = dstStoreAccessor;
      mConnectionProvider = connectionProvider;
      mExceptionReceiver = exceptionReceiver;
    }

    @Override
    public void consume(Integer mailboxId)
    {
      try {
        // Tags this thread's log lines with the mailbox id; the outermost finally ends the tag.
        CurrentZeLogContext.begin().set("mid", "" + mailboxId).freeze();
        Mailbox mailbox = mMailboxManager.getMailboxById(mailboxId);
        StoreVolume volume = mVolumeManager.getById(
          String.valueOf(
            mailbox.getIndexVolume()
          )
        );
        // The new path comes from the destination accessor and the current one from the mailbox's
        // index volume, both built with the same (short) 10 argument.
        AbsolutePath pathNewIndex = mDstStoreAccessor
          .buildPath(new MailboxData(mailbox),
            (short) 10
          );
        String pathActualIndexString = volume.getMailboxDir(
          mailbox.getId(), (short) 10
        );
        // Prepending a slash makes Paths.get treat the directory as absolute.
        if (!pathActualIndexString.startsWith("/")) {
          pathActualIndexString = "/" + pathActualIndexString;
        }
        ZELog.powerstore.info("Begin maintenance mode for mailbox");
        // Maintenance begins before indexing is suspended; every exit after this point resumes
        // indexing and ends maintenance.
        MailboxMaintenance mailboxMaintenance = mMailboxManager.beginMaintenance(
          mailbox.getAccountId(), mailbox.getId());
        ZELog.powerstore.info("Suspending indexing");
        mailbox.suspendIndexing();
        mDriveIndexService.suspendIndexFor(mailbox);
        // Polls every five seconds with no upper bound until neither mailbox reindexing nor drive
        // indexing is in progress.
        while (mailbox.isReIndexInProgress() || mDriveIndexService.isIndexInProgressFor(mailbox)) {
          try {
            Thread.sleep(5000L);
          } catch (InterruptedException e) {
            ZELog.powerstore.err(ZEUtils.exceptionToString(e));
            mExceptionReceiver.continueAfterException(e);
            mailbox.resumeIndexing();
            mDriveIndexService.resumeIndexFor(mailbox);
            mMailboxManager.endMaintenance(mailboxMaintenance, true, true);
            return;
          }
        }
        Path srcPath = Paths.get(pathActualIndexString);
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        boolean successMove = false;
        try {
          // If this throws OperationBlockingError, the catch below records it, nothing is copied,
          // and the database row is not updated.
          mOp.checkOperationState();
          connection = mConnectionProvider.getConnection();
          Path destinationPath = Paths.get(pathNewIndex.toString());
          Files.createDirectories(destinationPath.getParent());
          // Files.deleteIfExists removes only a file or an empty directory; a non-empty directory
          // raises an IOException that the catch below handles.
          if(mOverwriteIndexDestination){
            Files.deleteIfExists(destinationPath);
          }
          // If the source directory is absent, nothing is copied, but the row is still updated to
          // the destination volume.
          if(Files.exists(srcPath)) {
            ZELog.powerstore.info("Index folder exists, starting move index files");
            // Files.walk visits a directory before its contents, so each target directory exists
            // before files are copied into it; existing files are replaced.
            try (Stream<Path> srcTree = Files.walk(srcPath)) {
              for (Path p : (Iterable<Path>) srcTree::iterator) {
                // Each source path maps to the same relative place under the destination; the
                // source root itself maps to destinationPath.
                Path target = destinationPath.resolve(srcPath.relativize(p).toString());
                if (Files.isDirectory(p)) {
                  Files.createDirectories(target);
                } else {
                  Files.copy(
                    p,
                    target,
                    StandardCopyOption.REPLACE_EXISTING
                  );
                }
              }
            }
          }
          // The row update and both counters run inside the transaction; commit is reached only
          // after every copy succeeded.
          preparedStatement = connection.prepareStatement(
            "UPDATE zimbra.mailbox " +
              "SET index_volume_id = ? where id " +
              "= ?");
          preparedStatement.setShort(
            1,
            Short.parseShort(mDstStoreAccessor.getVolumeId())
          );
          preparedStatement.setInt(2, mailbox.getId());
          preparedStatement.executeUpdate();
          getContext().inc("numCheckedMailbox");
          getContext().inc("movedIndexes");
          mOp.feedback();
          connection.commit();
          successMove = true;
        } catch (IOException|SQLException|OperationBlockingError e) {
          if (connection != null) {
            connection.rollback();
          }
          ZELog.powerstore.err(ZEUtils.exceptionToString(e));
          mExceptionReceiver.continueAfterException(e);
        } finally {
          // Runs on success and failure alike, and closes the statement and connection last.
          ZELog.powerstore.info("Resume indexing");
          mailbox.resumeIndexing();
          mDriveIndexService.resumeIndexFor(mailbox);
          ZELog.powerstore.info("End maintenance mode for mailbox");
          mMailboxManager.endMaintenance(mailboxMaintenance, true, true);
          if (connection != null) {
            connection.closeStatement(preparedStatement);
            connection.close();
          }
        }
        try {
          // Deletes the parent of the source index directory and everything under it, deepest
          // paths first so each directory is empty when its turn comes. Failed deletes are
          // ignored.
          if(successMove) {
            try (Stream<Path> walk = Files.walk(srcPath.getParent())) {
              Stream<File> files = walk
                .sorted(Comparator.reverseOrder())
                .map(Path::toFile);
              files.forEach(File::delete);
            }
          }
        }catch (Exception e){
          return;
        }
      } finally {
        CurrentZeLogContext.end();
      }



    }

  }
}
