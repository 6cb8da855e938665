/*
 * Builds the operation that records an account's removal in the backup: an AccountScanOperation
 * named "DeleteAccountScan" in Mode.DELETE, made from five services injected once and shared by
 * every call.
 */
package com.jalretia.modules.backup.operations.scan;

import com.google.inject.Inject;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Set;

import org.openzal.zal.Provisioning;

public class DeleteAccountScanOperationFactory
{
  private final ZimbraAccessorFactory     mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final ConfigProvider            mConfigProvider;
  private final Provisioning              mProvisioning;
  private final OperationStopperFactory   mOperationStopperFactory;

  @Inject
  public DeleteAccountScanOperationFactory(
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
   * Marks the account deleted in the backup.
   */
  public AccountScanOperation create(
    String origin,
    String accountName,
    String accountId,
    boolean deep,
    Set<BackupItemId> items
  )
  {
    // The account name also stands as requester and the mailbox id is -1. mustNotify and
    // visibleByUser are both false, so callers of this factory cannot change either one.
    return new AccountScanOperation(
      mZimbraAccessorFactory,
      mLegacyBackupStoreProvider,
      mConfigProvider,
      mProvisioning,
      mOperationStopperFactory,
      "DeleteAccountScan",
      origin,
      accountName,
      accountId,
      accountName,
      -1,
      deep,
      items,
      false,
      false,
      AccountScanOperation.Mode.DELETE
    );
  }
}
