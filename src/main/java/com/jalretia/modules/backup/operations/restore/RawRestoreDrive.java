/*
 * Restores a single drive item from its most recent backed-up metadata state. It hands that state
 * to the drive accessor together with a content provider that serves each version's bytes from the
 * backup store, looked up by digest. Drive errors from both restore and delete are rethrown as
 * RestoreFailed, so callers handle one exception type.
 */
package com.jalretia.modules.backup.operations.restore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.GzipStreamReader;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.exceptions.DriveError;

import java.util.List;

public class RawRestoreDrive implements RawRestore
{
  private DriveAccessor mDriveAccessor;
  private DriveUser     mUser;
  private BackupStoreAccessor mBackupStoreAccessor;

  @Inject
  public RawRestoreDrive(
    @Assisted DriveAccessor driveAccessor,
    @Assisted DriveUser user,
    @Assisted BackupStoreAccessor backupStoreAccessor
  )
  {
    mDriveAccessor = driveAccessor;
    mUser = user;
    mBackupStoreAccessor = backupStoreAccessor;
  }

  @Override
  public void restore( Metadata metadata, boolean skipProvisioning, boolean deleteWhenConflict )
    throws UnableToFindStateInDateError, RestoreFailed
  {
    ZELog.backup.info( "Restoring drive item " + metadata.getId().toString() );
    // The list holds the states picked by the most-recent-date selector, and only the first entry
    // is used. An empty list makes get(0) throw IndexOutOfBoundsException before any drive call.
    List<?> metaDataStates = metadata.get( MostRecentDateSelector.sInstance );
    MetadataState metadataState = (MetadataState) metaDataStates.get( 0 );
    try
    {
      // Only the "metadata" sub-container is passed. Each version's content is the backup's blob of
      // its digest.
      mDriveAccessor.restoreItem( mUser, metadataState.getContainer().getContainer( "metadata" ), new DriveAccessor.DriveContentProvider()
      {
        @Override
        public Optional<FileStreamReader> read( String nodeUuid, int version, String digest )
          throws Exception
        {
          File file = mBackupStoreAccessor.getDigestFile( digest );
          // A missing digest file gives an empty Optional instead of an exception, so this read
          // does not throw for it.
          if ( !file.exists().syncAndGet() )
          {
            return Optional.empty();
          }
          // Gzipped blobs are wrapped in a GzipStreamReader, so the reader handed back yields
          // uncompressed bytes in both cases.
          return Optional.of( file.isGzipped() ? new GzipStreamReader( file.openReaderStream() ) : file.openReaderStream() );
        }
      }, true, false );
    }
    catch ( DriveError driveError )
    {
      throw new RestoreFailed( driveError );
    }
  }

  /**
   * Removes a drive node for the same user, with both optional arguments left empty. A DriveError
   * becomes RestoreFailed, as in restore.
   */
  public void delete( DriveNodeId driveNodeId )
    throws RestoreFailed
  {
    try
    {
      mDriveAccessor.delete( mUser, driveNodeId, Optional.empty(), Optional.empty() );
    }
    catch ( DriveError driveError )
    {
      throw new RestoreFailed( driveError );
    }
  }
}
