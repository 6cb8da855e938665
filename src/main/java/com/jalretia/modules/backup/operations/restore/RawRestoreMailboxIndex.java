/*
 * Restores a mailbox's search index from a backed-up gzip tar archive into the mailbox's index
 * directory and reports the timestamp carried in the archive's file name. Mailbox indexing and
 * drive indexing are suspended first, and the method waits until neither is running, so files are
 * not unpacked while an indexer is active. The finally block resumes both on every exit, including
 * the early returns and thrown errors.
 */
package com.jalretia.modules.backup.operations.restore;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.drive.services.DriveIndexService;
import com.jalretia.modules.powerstore.operations.MailboxMoveOperation;
import com.jalretia.utils.FSProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.openzal.zal.Mailbox;
import org.openzal.zal.VolumeManager;

public class RawRestoreMailboxIndex
{
  private VolumeManager mVolumeManager;
  private FSProvider    mFsProvider;
  private DriveIndexService mDriveIndexService;

  @Inject
  public RawRestoreMailboxIndex(
    VolumeManager volumeManager,
    FSProvider fsProvider,
    DriveIndexService driveIndexService
  )
  {
    mVolumeManager = volumeManager;
    mFsProvider = fsProvider;
    mDriveIndexService = driveIndexService;
  }

  /**
   * Returns the timestamp taken from the first "index_" file in iterator order, or -1 when there
   * is none or it cannot be read.
   */
  public long restoreIndex( Directory backupAccountDir, Mailbox mailbox )
    throws RawRestore.RestoreFailed
  {
    // Resolved from the volume manager and file system provider before indexing is suspended.
    Directory indexDirectory = MailboxMoveOperation.getIndexDirectory( mVolumeManager, mFsProvider, mailbox );

    try
    {
      mailbox.suspendIndexing();
      mDriveIndexService.suspendIndexFor( mailbox );
      // Polls every 5000 ms with no upper limit, so a reindex that never finishes keeps this call
      // waiting.
      while ( true )
      {
        if ( mailbox.isReIndexInProgress() || mDriveIndexService.isIndexInProgressFor( mailbox ) )
        {
          try
          {
            Thread.sleep( 5000 );
          }
          catch ( InterruptedException e )
          {
            ZELog.backup.err( ZEUtils.exceptionToString( e ) );
            throw new RawRestore.RestoreFailed( e );
          }
        }
        else
        {
          break;
        }
      }

      Iterator<File> iterator = backupAccountDir.fileIterator().syncAndGet();
      // The method returns as soon as one matching file has been handled, so any later "index_"
      // files are ignored.
      while ( iterator.hasNext() )
      {
        File file = iterator.next();
        String fileName = file.getName();

        if ( fileName.startsWith( "index_" ) )
        {
          String timeStampStr = fileName.substring( 6 ); // 6 == "index_".length()
          InputStream rawInputStream = null;
          GZIPInputStream gzipInputStream = null;
          TarArchiveInputStream tarInputStream = null;
          try
          {
            // The archive is read as tar inside gzip and unpacked directly into the mailbox's
            // index directory.
            rawInputStream = file.openInputStreamWrapper();
            gzipInputStream = new GZIPInputStream( rawInputStream );

            tarInputStream = new TarArchiveInputStream( gzipInputStream );

            ZEUtils.unTarFile( tarInputStream, indexDirectory, false );

          }
          catch ( VfsError | IOException vfsError )
          {
            ZELog.backup.err( ZEUtils.exceptionToString( vfsError ) );
            // As with no index: the whole mailbox is indexed again.
            return -1;
          }
          finally
          {
            // Closed from the outermost wrapper inward. Any of them may still be null if opening
            // failed part way.
            ZEUtils.closeQuietly( tarInputStream );
            ZEUtils.closeQuietly( gzipInputStream );
            ZEUtils.closeQuietly( rawInputStream );
          }

          // Example: a file named "index_12345" yields 12345. A suffix that is not a plain long
          // makes parseLong throw NumberFormatException, which the outer catch turns into
          // RestoreFailed.
          return Long.parseLong( timeStampStr );
        }
      }
    }
    catch(Exception e)
    {
      // Covers failures outside the unpack step, such as listing the backup directory, and reports
      // them as RestoreFailed.
      throw new RawRestore.RestoreFailed( e );
    }
    finally
    {
      mailbox.resumeIndexing();
      mDriveIndexService.resumeIndexFor( mailbox );
    }

    // Reached only when no file name starts with "index_", including an empty directory.
    return -1;
  }
}
