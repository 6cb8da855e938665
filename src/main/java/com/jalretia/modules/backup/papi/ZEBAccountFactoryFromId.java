/*
 * Builds ZEBAccount instances for a backup store from an account id. It holds the injected
 * provisioning, notifier, package vendor and URL provider, so callers pass only per-call values.
 * create forwards those together with the store accessor, backup path and account id to
 * ZEBAccount.fromId and returns its result unchanged.
 */
package com.jalretia.modules.backup.papi;

import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.utils.PackageVendor;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;

public class ZEBAccountFactoryFromId
{
  private final Provisioning mProvisioning;
  private final ZENotifier mZeNotifier;
  private final PackageVendor mPackageVendor;
  private final UrlProvider mUrlProvider;

  @Inject
  public ZEBAccountFactoryFromId(
          Provisioning provisioning,
          ZENotifier zeNotifier,
          PackageVendor packageVendor,
          UrlProvider urlProvider
  )
  {
    mProvisioning = provisioning;
    mZeNotifier = zeNotifier;
    mPackageVendor = packageVendor;
    mUrlProvider = urlProvider;
  }

  public ZEBAccount create( BackupStoreAccessor backupStoreAccessor, String backupPath, String accountId )
  {
    return ZEBAccount.fromId(
            backupPath,
            accountId,
            mProvisioning,
            mZeNotifier,
            backupStoreAccessor,
            mPackageVendor,
            mUrlProvider
    );
  }
}
