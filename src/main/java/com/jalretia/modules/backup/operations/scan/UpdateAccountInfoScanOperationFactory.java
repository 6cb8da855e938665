/*
 * Creates single-account scan operations in account-info mode. The injected collaborators are
 * passed through unchanged, together with the caller's origin, account name and id.
 */
package com.jalretia.modules.backup.operations.scan;

import com.google.inject.Inject;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Collections;

import org.openzal.zal.Provisioning;

/**
 * Holds only the shared services; each create call builds a fresh operation and keeps no state
 * between calls.
 */
public class UpdateAccountInfoScanOperationFactory
{
  private final ZimbraAccessorFactory     mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final ConfigProvider            mConfigProvider;
  private final Provisioning              mProvisioning;
  private final OperationStopperFactory   mOperationStopperFactory;

  @Inject
  public UpdateAccountInfoScanOperationFactory(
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
   * Copies only the account data (no item) into the backup.
   */
  public AccountScanOperation create(String origin, String accountName, String accountId)
  {
    // The operation is named UpdateAccountInfoScan and gets the account name twice, -1, an empty
    // set of item ids and false for each of the three booleans, with Mode.ACCOUNT_INFO last. A
    // change to AccountScanOperation's parameter order must be mirrored here.
    return new AccountScanOperation(
      mZimbraAccessorFactory,
      mLegacyBackupStoreProvider,
      mConfigProvider,
      mProvisioning,
      mOperationStopperFactory,
      "UpdateAccountInfoScan",
      origin,
      accountName,
      accountId,
      accountName,
      -1,
      false,
      Collections.<BackupItemId>emptySet(),
      false,
      false,
      AccountScanOperation.Mode.ACCOUNT_INFO
    );
  }
}
