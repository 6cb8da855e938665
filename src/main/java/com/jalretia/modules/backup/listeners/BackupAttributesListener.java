/*
 * Subscribes to three settings of the local server while the service runs and reacts when they
 * change. start registers the listener for those attribute instances, stop removes it, and the
 * configuration manager calls update with the attribute that changed. A new backup path resets the
 * legacy store provider. A change to either of the other two settings refreshes both cron
 * services.
 */
package com.jalretia.modules.backup.listeners;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.backup.services.PurgeOperationCronService;
import com.jalretia.modules.backup.services.SmartScanCronService;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManager;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;

/**
 * Follows the backup settings of the local server that running services depend on: a new SmartScan
 * start time or purge day reschedules the crons, a new backup path makes the default store be
 * opened again on the new path.
 */
@Singleton
public class BackupAttributesListener implements Service, ConfigListener<Object>
{
  private final ConfigListenerManager     mConfigListenerManager;
  private final AttributeList             mAttributeList;
  private final Provisioning              mProvisioning;
  private final SmartScanCronService      mSmartScanCronService;
  private final PurgeOperationCronService mPurgeOperationCronService;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;

  @Inject
  public BackupAttributesListener(
    ConfigListenerManager configListenerManager,
    AttributeList attributeList,
    Provisioning provisioning,
    SmartScanCronService smartScanCronService,
    PurgeOperationCronService purgeOperationCronService,
    LegacyBackupStoreProvider legacyBackupStoreProvider
  )
  {
    mConfigListenerManager = configListenerManager;
    mAttributeList = attributeList;
    mProvisioning = provisioning;
    mSmartScanCronService = smartScanCronService;
    mPurgeOperationCronService = purgeOperationCronService;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // The local server id is read once here, so the registration stays bound to the server that
    // was local when the service started.
    String serverId = mProvisioning.getLocalServer().getId();
    // Registering per attribute instance limits notifications to these three attributes of this
    // one server, so changes on other servers never reach update.
    mConfigListenerManager.registerOnAttributeInstanceId(this, Arrays.asList(
      new AttributeInstanceId(ConfigType.server, serverId, mAttributeList.backupSmartScanStartTime),
      new AttributeInstanceId(ConfigType.server, serverId, mAttributeList.backupPurgeWeekDay),
      new AttributeInstanceId(ConfigType.server, serverId, mAttributeList.backupDestPath)
    ));
  }

  @Override
  public void stop()
  {
    // Undoes the registration made in start, so no update arrives after the service stops.
    mConfigListenerManager.unregister(this);
  }

  @Override
  public void update(AttributeInstanceId instance, Object newValue, Object oldValue)
  {
  }

  @Override
  public void update(Attribute attribute, Object newValue, Object oldValue)
  {
    // The comparison is by reference, so this branch is taken only when the manager passes the
    // same Attribute instance that the attribute list holds.
    if (attribute == mAttributeList.backupDestPath)
    {
      ZELog.backup.info("Backup path changed from " + oldValue + " to " + newValue);
      // Resetting the provider is the only action for a path change; the crons are left as they
      // are.
      mLegacyBackupStoreProvider.reset();
    }
    else
    {
      // Reached for either the SmartScan start time or the purge week day, and both crons are
      // refreshed whichever of the two changed.
      mSmartScanCronService.refresh();
      mPurgeOperationCronService.refresh();
    }
  }
}
