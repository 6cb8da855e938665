/*
 * check resolves the local server's incoming path from the server configuration, opens that
 * directory through the file-system provider, and fails with DirectoryDoesNotExist or
 * MissingWritePermissions. Existence is tested before writability, so a missing directory is
 * reported as missing rather than as not writable.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.MissingWritePermissions;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.FSProvider;

import org.openzal.zal.Provisioning;

/**
 * The incoming directory is the local server's incomingPath, read on every check so a changed
 * setting applies at once.
 */
@Singleton
public class IncomingStoreImpl implements IncomingStore
{
  private final ConfigProvider mConfigProvider;
  private final Provisioning   mProvisioning;
  private final FSProvider     mFsProvider;

  @Inject
  public IncomingStoreImpl(
    ConfigProvider configProvider,
    Provisioning provisioning,
    @CustomInstanceBinding FSProvider fsProvider
  )
  {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mFsProvider = fsProvider;
  }

  @Override
  public void check() throws VfsError
  {
    // The path is looked up again on each call, never cached.
    AbsolutePath path = new AbsolutePath(mConfigProvider.getServerConfig().getIncomingPath(mProvisioning.getLocalServer()));
    Directory directory = mFsProvider.getDirectory(path);
    // syncAndGet waits for the result before the check goes on.
    if (!directory.exists().syncAndGet())
    {
      throw new DirectoryDoesNotExist(path);
    }
    if (!directory.isWriteable().syncAndGet())
    {
      throw new MissingWritePermissions(path);
    }
  }
}
