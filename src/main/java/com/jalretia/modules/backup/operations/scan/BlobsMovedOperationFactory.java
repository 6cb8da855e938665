/*
 * Builds the operation run after item blobs move: the caller's item set goes into an
 * ItemScanOperation named "BlobsMoved", which reads each item again from the mail store and writes
 * it to the backup when it differs. The five injected services are held once and shared by every
 * operation created.
 */
package com.jalretia.modules.backup.operations.scan;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Set;

import org.openzal.zal.Provisioning;

public class BlobsMovedOperationFactory
{
  private final ZimbraAccessorFactory     mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final ConfigProvider            mConfigProvider;
  private final Provisioning              mProvisioning;
  private final OperationStopperFactory   mOperationStopperFactory;

  @Inject
  public BlobsMovedOperationFactory(
    ZimbraAccessorFactory zimbraAccessorFactory,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    ConfigProvider configProvider,
    Provisioning provisioning,
    OperationStopperFactory operationStopperFactory
  )
  {
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mOperationStopperFactory = operationStopperFactory;
  }

  /**
   * After their blobs moved to another volume, the items are copied again so the backup knows
   * their new place.
   */
  public ItemScanOperation create(
    String origin,
    String accountName,
    String accountId,
    Container arguments,
    Set<BackupItemId> items
  )
  {
    // The account name fills both the requester place and the account-name place, and the mailbox
    // id is -1.
    return new ItemScanOperation(
      mZimbraAccessorFactory,
      mLegacyBackupStoreProvider,
      mConfigProvider,
      mProvisioning,
      mOperationStopperFactory,
      "BlobsMoved",
      origin,
      accountName,
      accountId,
      accountName,
      -1,
      items
    );
  }
}
