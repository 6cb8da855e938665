package com.jalretia.lib.vfs.sproxyd;

import com.google.inject.Inject;
import com.jalretia.lib.Error.CredentialsDoesNotExist;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.sproxyd.ConfigCredentialsAccessor;
import com.jalretia.modules.sproxyd.SproxydStoreConfiguration;

import java.io.IOException;
import java.util.Objects;

/**
 * Builds the file system of a sproxyd volume from the stored sproxyd credentials the descriptor
 * names.
 */
public class SproxydFSFactory
{
  private final ActivityManager           mActivityManager;
  private final ConfigCredentialsAccessor mConfigCredentialsAccessor;

  @Inject
  public SproxydFSFactory(ActivityManager activityManager, ConfigCredentialsAccessor configCredentialsAccessor)
  {
    mActivityManager = activityManager;
    mConfigCredentialsAccessor = configCredentialsAccessor;
  }

  /**
   * Fails with CredentialsDoesNotExist when no credentials are stored, or when they are not the
   * ones the descriptor names.
   */
  public SproxydFS create(GenericStoreDescriptor storeDescriptor, boolean createConfiguration) throws ZxError
  {
    SproxydStoreConfiguration configuration = mConfigCredentialsAccessor.get().getOrThrow();
    if (Objects.isNull(configuration)
      || !configuration.getId().equals(storeDescriptor.getStoreConfigurationId()))
    {
      throw new CredentialsDoesNotExist();
    }
    try
    {
      return new SproxydFS(
        mActivityManager,
        SproxydUtils.buildClient(configuration.getHost(), configuration.getAlias(), configuration.getPort()),
        storeDescriptor.getVolumeName(),
        storeDescriptor.getVolumePrefix()
      );
    }
    catch (IOException e)
    {
      throw new VfsError(e);
    }
  }
}
