package com.jalretia.modules.mobile.v2.engine.assembler;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.ProvisionChecker;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

/**
 * Tells, for the device of a request, whether it must (re)provision: a wipe of it is pending, or
 * device management is on for its protocol version (12.0 and later) and the policy key it sent is
 * not the one it was given.
 * The pending wipes are read from the device's stored status.
 */
public class ProvisionCheckerImpl implements ProvisionChecker
{
  private static final byte STATUS_WIPE_REQUESTED              = 3;
  private static final byte STATUS_ACCOUNT_ONLY_WIPE_REQUESTED = 5;

  private final DeviceDbManager mDeviceDbManager;
  private final MailboxManager  mMailboxManager;
  private final ConfigProvider  mConfigProvider;
  private final Provisioning    mProvisioning;
  private final Context         mContext;

  @Inject
  public ProvisionCheckerImpl(
    DeviceDbManager deviceDbManager,
    MailboxManager mailboxManager,
    ConfigProvider configProvider,
    Provisioning provisioning,
    @Assisted Context context
  )
  {
    mDeviceDbManager = deviceDbManager;
    mMailboxManager = mailboxManager;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mContext = context;
  }

  private DbDeviceInfo device()
  {
    try
    {
      return mDeviceDbManager.readDevicesInfo(mMailboxManager.getMailboxByAccount(mContext.getAccount()),
        new DeviceId(mContext.getDeviceId()));
    }
    catch (Exception e)
    {
      ZELog.mobile.debug("No stored device " + mContext.getDeviceId() + ": " + e.getMessage());
      return null;
    }
  }

  @Override
  public boolean provisioningUpdateRequired()
  {
    // a pending wipe sends the device to Provision, where it gets the wipe
    if (isWipePending() || isAccountOnlyRemoteWipePending())
    {
      return true;
    }
    if (!isProvisioningEnabled())
    {
      return false;
    }
    DbDeviceInfo device = device();
    String policyKey = mContext.getPolicyKey();
    return device == null || policyKey == null || !policyKey.equals(String.valueOf(device.getPolicyKey()))
      || device.getPolicyKey() == 0;
  }

  @Override
  public boolean isWipePending()
  {
    DbDeviceInfo device = device();
    return device != null && device.getStatus() == STATUS_WIPE_REQUESTED;
  }

  @Override
  public boolean isAccountOnlyRemoteWipePending()
  {
    DbDeviceInfo device = device();
    return device != null && device.getStatus() == STATUS_ACCOUNT_ONLY_WIPE_REQUESTED;
  }

  @Override
  public boolean isProvisioningEnabled()
  {
    if (!mContext.getEasVersion().isAtLeast(EasVersion.EAS_120))
    {
      return false;
    }
    ServerConfig serverConfig = mConfigProvider.getServerConfig();
    return serverConfig.isProvisioningEnabled(mProvisioning.getLocalServer());
  }
}
