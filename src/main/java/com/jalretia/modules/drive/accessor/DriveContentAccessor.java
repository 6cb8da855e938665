/*
 * Adapts one dumped revision row of a drive file to the backup's ContentAccessor. The metadata
 * getters read columns straight from the revision Container. Content is reached in one of two
 * ways: as a stream read through the local accessor on the owner's behalf, or as the revision's
 * file in the store named by volume_id. The item identity is the node uuid paired with the
 * revision number, and the mailbox identity is the owner's uuid.
 */
package com.jalretia.modules.drive.accessor;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveSudoUser;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.modules.powerstore.ItemData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.openzal.zal.MailboxData;

/**
 * The content of one revision of a drive file, as a backup reads it. The revision is described by
 * its dumped columns (version, digest, size, compressed, volume_id); the content is read through
 * the drive accessor on behalf of the owner.
 */
public class DriveContentAccessor implements ContentAccessor
{
  private final LocalDriveAccessor mDriveAccessor;
  private final DriveStoreProvider mDriveStoreProvider;
  private final DriveNodeId        mNodeId;
  private final Container          mRevision;

  public DriveContentAccessor(
    LocalDriveAccessor driveAccessor,
    DriveStoreProvider driveStoreProvider,
    DriveNodeId nodeId,
    Container revision
  )
  {
    mDriveAccessor = driveAccessor;
    mDriveStoreProvider = driveStoreProvider;
    mNodeId = nodeId;
    mRevision = revision;
  }

  @Override
  public boolean hasDigest()
  {
    // An absent column and an empty string both count as no digest, so callers check this before
    // trusting getDigest.
    return mRevision.has("digest") && !mRevision.getString("digest").isEmpty();
  }

  @Override
  public String getDigest()
  {
    return mRevision.getString("digest");
  }

  @Override
  public InputStream getDigestContent() throws Exception
  {
    // The read runs as a sudo user built from the node's owner and is pinned to this revision's
    // number rather than to the latest one.
    FileStreamReader reader = mDriveAccessor.content(new DriveSudoUser(mNodeId.getOwner()), mNodeId, Optional.of(getRevision()));
    try
    {
      // The whole revision is buffered in memory before the stream is returned, and the reader is
      // closed in the finally block whether or not the read throws.
      return new ByteArrayInputStream(VfsUtils.readAll(reader).syncAndGet());
    }
    finally
    {
      VfsUtils.closeQuietly(reader);
    }
  }

  @Override
  public Optional<File> getFile()
  {
    try
    {
      // The store is picked by the revision's volume_id; any exception while resolving the store
      // or its file yields empty instead of propagating.
      return Optional.of(mDriveStoreProvider.get(mRevision.getString("volume_id")).getVfsFile(getMailboxData(), getItemData()));
    }
    catch (Exception e)
    {
      return Optional.empty();
    }
  }

  @Override
  public boolean isCompressed()
  {
    // The column is read as a long and narrowed to short before mapping; every value other than
    // NO_COMPRESSION counts as compressed.
    return BlobCompression.fromShort((short) mRevision.getLong("compressed")) != BlobCompression.NO_COMPRESSION;
  }

  @Override
  public int getRevision()
  {
    return mRevision.getInt("version");
  }

  @Override
  public long getSize()
  {
    return mRevision.getLong("size");
  }

  @Override
  public ItemData getItemData()
  {
    // Node uuid plus version names a single revision, so version 3 and version 4 of one node are
    // distinct items.
    return DriveItemData.of(mNodeId.getUuid(), getRevision());
  }

  @Override
  public MailboxData getMailboxData()
  {
    // The mailbox is keyed by the node owner's uuid, not by whoever runs the backup.
    return new MailboxData(mNodeId.getOwner().getUuid());
  }

  @Override
  public String getVolumeId()
  {
    return mRevision.getString("volume_id");
  }
}
