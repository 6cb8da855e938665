package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.FreeSpaceUnderThresholdError;
import com.jalretia.lib.operations.ZEOperation;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Implementation for Blobstore volume type: Localhost.
 *
 * The free space available is calculated on creation and will be updated
 * every time a blob is checked against this volume. "updateCurrentFreeSpace" method is the method
 * that will update this free space value so that the next checks will be done
 * with the updated value.
 * */
public class FileBlobVolumeSpaceLeftAudit implements VolumeSpaceLeftAudit
{

  @Nonnull
  private final File mVolumePath;
  private final long mThreshold;
  @Nonnull
  private ZEOperation mOperation;
  @Nonnull
  private long mCurrentFreeSpace;

  public FileBlobVolumeSpaceLeftAudit( @Nonnull ZEOperation operation,
          @Nonnull File volumePath, long threshold )
  {
    mOperation = operation;
    mVolumePath = volumePath;
    // Convert the given value (in megabytes) to bytes.
    mThreshold = megabytesToBytes( threshold );
    // Reads the disk once at construction so the first check has a value to compare against.
    updateCurrentFreeSpace();
  }

  @Override
  public void setCurrentFreeSpace( long freeSpace )
  {
    mCurrentFreeSpace = freeSpace;
  }

  /**
   * Check if the current free space value is under the threshold value.
   * if it is recalculate the space left update it and check again.
   * @throws FreeSpaceUnderThresholdError if the free space left on the disk is under threshold.
   */
  @Override
  public void checkSpaceLeft() throws FreeSpaceUnderThresholdError
  {
    checkSpaceLeft( 0 );
  }

  /**
   * Check if the current free space value minus the size of an item is under the threshold value.
   * If it is recalculate the space left update it and check again with the new value.
   * @param itemSize the size of the item to upload.
   * @throws FreeSpaceUnderThresholdError if the free space left on the disk is under threshold.
   */
  @Override
  public void checkSpaceLeft( long itemSize ) throws FreeSpaceUnderThresholdError
  {
    // Compares against the cached free space and reads the disk only when that value is at or
    // below the threshold, so most checks never touch the disk.
    long spaceLeft = mCurrentFreeSpace - itemSize;

    if ( spaceLeft <= mThreshold )
    {
      updateCurrentFreeSpace();
      spaceLeft = mCurrentFreeSpace - itemSize;
      // Fails only if the value re-read from disk is still at or below the threshold. Equality
      // counts as failing.
      if( spaceLeft <= mThreshold ) {
        throw new FreeSpaceUnderThresholdError( mOperation, mThreshold, spaceLeft );
      }
      setCurrentFreeSpace( spaceLeft );
    }
    else
    {
      // A passing item is deducted from the cached value so later checks account for it. For
      // example, 500 MB free with a 50 MB item leaves 450 MB cached.
      setCurrentFreeSpace( spaceLeft );
    }
  }

  private long megabytesToBytes( long size )
  {
    // For example, a threshold of 100 becomes 104,857,600 bytes.
    return size * 1024 * 1024;
  }

  @Override
  public void updateCurrentFreeSpace()
  {
    // File.getUsableSpace returns 0 when the path names no partition, so every check then fails
    // against any non-negative threshold.
    setCurrentFreeSpace( mVolumePath.getUsableSpace() );
  }

  @Override
  public long getCurrentFreeSpace()
  {
    return mCurrentFreeSpace;
  }
}
