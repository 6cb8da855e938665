/*
 * Exposes one backed-up item version, described by a metadata Container, as a ContentAccessor. Two
 * layouts are read: items of type "drive", whose metadata key holds a nested container with an
 * optional revision list, and other items, whose metadata key holds a serialized string parsed by
 * ZimbraMetadata. Digest, volume id, revision and item id are combined through BackupBlobAccessor
 * to locate the blob file, which getDigestContent opens and decompresses when needed.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.BackupBlobAccessor;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.powerstore.ItemData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;

import org.openzal.zal.MailboxData;
import org.openzal.zal.Utils;

public class LegacyBackupStoreContentAccessor implements ContentAccessor
{
  private final BackupItemId           mBackupItemId;
  private final Directory              mBackupDir;
  private final Container              mMetadataContainer;
  private final BackupBlobAccessor mBackupBlobAccessor;
  private final MailboxData            mMboxData;

  public LegacyBackupStoreContentAccessor(
    final BackupItemId backupItemId,
    final Directory mBackupDirectory,
    final MetadataState state,
    final BackupBlobAccessor backupBlobAccessor,
    final MailboxData mboxData
  )
  {
    // Uses the state's container as the metadata for this accessor.
    this(backupItemId, mBackupDirectory, state.getContainer(), backupBlobAccessor, mboxData);
  }

  public LegacyBackupStoreContentAccessor(
    final BackupItemId backupItemId,
    final Directory backupDirectory,
    final Container metadataContainer,
    final BackupBlobAccessor backupBlobAccessor,
    final MailboxData mailboxData
  )
  {
    mBackupItemId = backupItemId;
    mBackupDir = backupDirectory;
    mMetadataContainer = metadataContainer;
    mBackupBlobAccessor = backupBlobAccessor;
    mMboxData = mailboxData;
  }

  @Override
  public boolean hasDigest()
  {
    if (mMetadataContainer.has("digest")) {
      return true;
    }

    if (mMetadataContainer.has("metadata")) {
      try {
        return mMetadataContainer.getContainer("metadata").has("digest");
      }
      catch (Exception ignored) {
      }
    }

    return false;
  }

  @Override
  public String getDigest()
  {
    if (!mMetadataContainer.has("digest")) {
      if (mMetadataContainer.has("metadata")) {
        try {
          return mMetadataContainer.getContainer("metadata").getString("digest");
        }
        catch (Exception ignored) {
        }
      }
    }

    return mMetadataContainer.getString("digest");
  }

  @Override
  public InputStream getDigestContent() throws VfsError
  {
    File digestFile = null;
    try {
      digestFile = getDigestContentFile();
    }
    catch (final DriveError e) {
      // DriveError from locating the file is rethrown as VfsError to fit this method's signature.
      throw new VfsError(e);
    }
    // A resolved but missing file raises RuntimeException, not VfsError.
    if (!digestFile.exists().syncAndGet()) {
      throw new RuntimeException("Digest content not found " + getDigest());
    }

    try {
      final long size = getSize();
      final BufferedInputStream inputStream = new BufferedInputStream(digestFile.openInputStreamWrapper());
      final long fileSize = digestFile.size().syncAndGet();
      // Decompresses only when the file is non-empty, starts as gzip data and differs in size from
      // the item size in metadata; e.g. size 5000 with an 1800-byte gzipped file gives a
      // GZIPInputStream, while a gzipped file of exactly 5000 bytes is returned as stored.
      if (fileSize > 0 && Utils.isGzipped(inputStream) && size != fileSize) {
        try {
          return new GZIPInputStream(inputStream);
        }
        catch (final IOException e) {
          // Closes the buffered stream so it is not left open when the gzip header cannot be read.
          inputStream.close();
          throw e;
        }
      }
      return inputStream;
    }
    catch (final IOException e) {
      throw new VfsError(e);
    }
  }

  @Override
  public Optional<File> getFile()
  {
    try {
      return Optional.of(getDigestContentFile());
    }
    catch (Exception ignored) {
    }
    return Optional.empty();
  }

  @Override
  public boolean isCompressed() throws Exception
  {
    return true;
  }

  @Override
  public int getRevision()
  {
    if (mMetadataContainer.optString("type", "").equals("drive")) {
      return getDriveRevision().getInt("version");
    }

    if (mMetadataContainer.has("modc")) {
      return mMetadataContainer.getInt("modc");
    }
    if (mMetadataContainer.has("metadata")) {
      final ZimbraMetadata zimbraMetadata = new ZimbraMetadata(mMetadataContainer.getString("metadata"));
      if (zimbraMetadata.getMap().containsKey("modc")) {
        // The map value is unboxed as a long, then narrowed to int.
        return (int) (long) zimbraMetadata.getMap().get("modc");
      }
    }
    return 0;
  }

  @Override
  public long getSize()
  {
    if (mMetadataContainer.optString("type", "").equals("drive")) {
      return getDriveRevision().getLong("size");
    }

    if (mMetadataContainer.has("size")) {
      return mMetadataContainer.getLong("size");
    }
    if (mMetadataContainer.has("metadata")) {
      final ZimbraMetadata zimbraMetadata = new ZimbraMetadata(mMetadataContainer.getString("metadata"));
      return zimbraMetadata.getSize();
    }
    return 0;
  }

  @Override
  public ItemData getItemData()
  {
    return null;
  }

  @Override
  public MailboxData getMailboxData()
  {
    return null;
  }

  private Container getDriveRevision()
  {
    final Container metadata = mMetadataContainer.getContainer("metadata");
    if (metadata.has("revision")) {
      final Iterable<Container> it = metadata.getListContainer("revision");
      return StreamSupport.stream(it.spliterator(), false).reduce((r1, r2) -> {
        final long v1 = r1.getLong("version");
        final long v2 = r2.getLong("version");
        if (v1 > v2) {
          return r1;
        }
        return r2;
      }).orElse(it.iterator().next());
    }
    return metadata;
  }

  @Override
  public String getVolumeId()
  {
    if (mMetadataContainer.optString("type", "").equals("drive")) {
      final Container driveRevision = getDriveRevision();
      return driveRevision.getString("volume_id");
    }
    final ZimbraMetadata metadata = getZimbraMetadata();
    return (String) metadata.getMap().get("loc");
  }

  private ZimbraMetadata getZimbraMetadata()
  {
    return new ZimbraMetadata(mMetadataContainer.getString("metadata"));
  }

  private File getDigestContentFile() throws DriveError, VfsError
  {
    if (mMetadataContainer.optString("type", "").equals("drive")) {
      return mBackupBlobAccessor.getDriveItemFile(getDigest(), getVolumeId(), getItemId(), Optional.of(getRevision()));
    } else {
      return mBackupBlobAccessor.getZimbraItemFile(getDigest(), getVolumeId(), mMboxData, Integer.parseInt(getItemId()), getRevision());
    }
  }

  private String getItemId() {
    return mBackupItemId.onlyIdWithoutAccount();
  }
}
