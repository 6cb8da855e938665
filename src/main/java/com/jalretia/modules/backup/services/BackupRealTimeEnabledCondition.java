/*
 * Gates the real-time backup switch on whether the local server's configuration enables the
 * real-time scanner: turning off is always allowed, while turning on is refused with a "Real Time
 * scanner is not enabled." notification message when that setting is off.
 */
package com.jalretia.modules.backup.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Provisioning;

@Singleton
public class BackupRealTimeEnabledCondition
  implements SwitchCondition
{
  private final Provisioning   mProvisioning;
  private final ServerConfig   mServerConfig;

  @Inject
  public BackupRealTimeEnabledCondition(Provisioning provisioning, ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    final boolean isRTEnabled = mServerConfig.isRealTimeScannerEnabled( mProvisioning.getLocalServer() );

    if (!isRTEnabled)
    {
      conditionNotification.setNotificationMessage("Real Time scanner is not enabled.");
    }
    // The setting is read again through a fresh local-server lookup instead of reusing
    // isRTEnabled; only the message depends on the first read.
    return mServerConfig.isRealTimeScannerEnabled( mProvisioning.getLocalServer() );
  }
}
