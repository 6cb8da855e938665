package com.jalretia.modules.backup;

import com.jalretia.lib.Optional;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.drive.exceptions.DriveError;

import org.openzal.zal.MailboxData;

/**
 * Finds the content files of a backup: every content is kept once, by its digest, in the blobs
 * volume of the backup under <first two characters of the digest>/<digest>.
 */
public class BackupBlobAccessor
{
  private final ZxVFS mBlobsVFS;

  public BackupBlobAccessor(ZxVFS blobsVFS)
  {
    mBlobsVFS = blobsVFS;
  }

  public File getDigest(String digest)
  {
    Directory digestDirectory = mBlobsVFS.getRoot().resolveDirectory(digest.substring(0, 2));
    return digestDirectory.resolveFile(digest);
  }

  /**
   * The content of one revision of a mail item; the backup finds it by its digest alone.
   */
  public File getZimbraItemFile(String digest, String volumeId, MailboxData mailboxData, int itemId, int revision) throws VfsError
  {
    return getDigest(digest);
  }

  /**
   * The content of one version of a drive node; the backup finds it by its digest alone.
   */
  public File getDriveItemFile(String digest, String volumeId, String nodeId, Optional<Integer> version) throws DriveError, VfsError
  {
    return getDigest(digest);
  }
}
