/*
 * Builds account scan operations for dependency injection: the five services are injected once,
 * and each create call wraps them with the caller's request into a new AccountScanOperation named
 * "AccountScan" in SCAN mode. Nothing changes after construction, so one factory can serve any
 * number of calls.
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

public class AccountScanOperationFactory
{
  /**
   * Held only to be passed on; every operation this factory creates gets the same instances.
   */
  private final ZimbraAccessorFactory     mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final ConfigProvider            mConfigProvider;
  private final Provisioning              mProvisioning;
  private final OperationStopperFactory   mOperationStopperFactory;

  @Inject
  public AccountScanOperationFactory(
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
   * Each argument reaches the operation unchanged and in this order; the factory checks none of
   * them.
   */
  public AccountScanOperation create(
    String origin,
    String requesterAddress,
    String accountId,
    String accountName,
    int mailboxId,
    boolean deep,
    Set<BackupItemId> items,
    boolean mustNotify,
    boolean visibleByUser
  )
  {
    // The name and the mode are fixed here, so this factory never builds a delete scan;
    // DeleteAccountScanOperationFactory builds those with Mode.DELETE.
    return new AccountScanOperation(
      mZimbraAccessorFactory,
      mLegacyBackupStoreProvider,
      mConfigProvider,
      mProvisioning,
      mOperationStopperFactory,
      "AccountScan",
      origin,
      requesterAddress,
      accountId,
      accountName,
      mailboxId,
      deep,
      items,
      mustNotify,
      visibleByUser,
      AccountScanOperation.Mode.SCAN
    );
  }
}
