/*
 * Gives backup code a blocking file system rooted at the local server's backup path, read from the
 * server config each time one is asked for.
 */
package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.lib.vfs.blockingfs.BlockingFS;

import org.openzal.zal.Provisioning;

/**
 * The file system of the local server's backup path, as configured now.
 */
public class BackupVFSProvider
{
  private final ConfigProvider mConfigProvider;
  private final Provisioning   mProvisioning;

  @Inject
  public BackupVFSProvider(ConfigProvider configProvider, Provisioning provisioning)
  {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
  }

  public ZxVFS getBackupVFS()
  {
    // A new BlockingFS is built on every call, so a changed backup path takes effect on the next
    // call, while file systems already handed out keep the old root.
    return new BlockingFS(new AbsolutePath(mConfigProvider.getServerConfig().getBackupPath(mProvisioning.getLocalServer())));
  }
}
