/*
 * Reads both thresholds from the server configuration of the local server on every call, with
 * nothing cached, so a configuration change applies to the next call. The byte conversions come
 * from the interface defaults.
 */
package com.jalretia.modules.backup.v2;

import com.google.inject.Inject;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Provisioning;

/**
 * The thresholds configured for the local server, read at each call.
 */
public class SpaceThresholdProviderImpl implements SpaceThresholdProvider
{
  private final ConfigProvider mConfigProvider;
  private final Provisioning   mProvisioning;

  @Inject
  public SpaceThresholdProviderImpl(ConfigProvider configProvider, Provisioning provisioning)
  {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
  }

  @Override
  public long getSpaceThresholdInMb()
  {
    return mConfigProvider.getServerConfig().getSpaceThresholdInMb(mProvisioning.getLocalServer());
  }

  @Override
  public long getLocalMetadataCacheFreeSpaceThresholdInMb()
  {
    return mConfigProvider.getServerConfig().getLocalMetadataCacheFreeSpaceThresholdInMb(mProvisioning.getLocalServer());
  }
}
