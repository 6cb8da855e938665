/*
 * Builds DoFixAppointmentsOperation instances and fills in the backup path that the server
 * configuration holds for the local server. Callers supply only the source id and the two store
 * accessors.
 */
package com.jalretia.modules.backup.operations;

import com.google.inject.Inject;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Provisioning;

/**
 * Creates the operations that fix the appointments imported from another server's backup.
 */
public class DoFixAppointmentsOperationFactory
{
  private final Provisioning   mProvisioning;
  private final ConfigProvider mConfigProvider;

  @Inject
  public DoFixAppointmentsOperationFactory(Provisioning provisioning, ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
  }

  public DoFixAppointmentsOperation create(String sourceId, BackupStoreAccessor backupAccessor, BackupStoreAccessor importAccessor)
  {
    // The path is read at each call, so the next operation created uses the backup path as it
    // stands then.
    return new DoFixAppointmentsOperation(
      sourceId,
      backupAccessor,
      importAccessor,
      mConfigProvider.getServerConfig().getBackupPath(mProvisioning.getLocalServer())
    );
  }
}
