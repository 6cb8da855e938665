package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Provisioning;

/**
 * What the handlers that read a backup share: where its contents are.
 */
public class BackupHandlerHelper
{
  private final FSFactory    mFsFactory;
  private final ServerConfig mServerConfig;
  private final Provisioning mProvisioning;

  @Inject
  public BackupHandlerHelper(FSFactory fsFactory, ServerConfig serverConfig, Provisioning provisioning)
  {
    mFsFactory = fsFactory;
    mServerConfig = serverConfig;
    mProvisioning = provisioning;
  }

  /**
   * Where the local server's backup keeps the content with this digest: under the directory named
   * by its first two characters, in the backup's blobs volume.
   */
  public String getBackupItemPath(String digest) throws ZxError
  {
    ZxVFS blobsVFS = mServerConfig.getBackupBlobsVolume(mProvisioning.getLocalServer());
    return blobsVFS.getRoot()
      .resolveDirectory(digest.substring(0, 2))
      .resolveFile(digest)
      .getPath()
      .toString();
  }

  /**
   * The contents of a backup: in the blobs archive directory when one is given, otherwise in the
   * "items" directory of the backup path.
   */
  public ZxVFS retrieveBlobVFS(String blobsArchive, String backupPath) throws ZxError
  {
    AbsolutePath blobsPath = StringUtils.isBlank(blobsArchive)
      ? new AbsolutePath(backupPath).addChild("items")
      : new AbsolutePath(blobsArchive);
    return mFsFactory.build(FileBlobStoreDescriptor.build(blobsPath).getContainer());
  }
}
