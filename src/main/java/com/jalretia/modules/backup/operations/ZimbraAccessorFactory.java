/*
 * Builds read-only accessors over the live Zimbra store for backup operations. The injected
 * constructor forwards to a second constructor that also takes a Clock, and supplies the
 * process-wide actual clock. That second constructor keeps the collaborators it needs in final
 * fields. createZimbraAccessor builds a ZimbraStoreReadOnly from provisioning, the extractor
 * aggregator and the LDAP account counter. It then wraps that store, together with the activity
 * manager, in a BackupStoreReadOnlyAccessorImpl. The factory holds only final references, so
 * repeated calls do not change it.
 */
package com.jalretia.modules.backup.operations;

import com.google.inject.Inject;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessorImpl;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraStoreReadOnly;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractorAggregator;
import com.jalretia.modules.core.CountAccountFromLdap;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraAccessorFactory
{
  private final MailboxManager                    mMailboxManager;
  private final Provisioning                      mProvisioning;
  private final StoreManager                      mStoreManager;
  private final LicenseManager                    mLicenseManager;
  private final ZxVFS                             mStorageRoot;
  private final ActivityManager                   mActivityManager;
  private final BackupExtractorAggregator         mBackupExtractorAggregator;
  private final CountAccountFromLdap              mCountAccountFromLdap;
  private final StoreAccessorProvider             mStoreAccessorProvider;

  /**
   * Injection entry point: reorders the arguments to match the second constructor and fixes the
   * clock to ActualClock.sInstance.
   */
  @Inject
  public ZimbraAccessorFactory(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      ChatBackupHelper chatBackupHelper,
      StoreManager storeManager,
      ZxVFS zxVFS,
      ActivityManager activityManager,
      StoreAccessorProvider storeAccessorProvider,
      LicenseManager licenseManager,
      BackupExtractorAggregator backupExtractorAggregator,
      CountAccountFromLdap countAccountFromLdap
  )
  {
    this(
        mailboxManager,
        provisioning,
        chatBackupHelper,
        storeAccessorProvider,
        storeManager,
        licenseManager,
        zxVFS,
        ActualClock.sInstance,
        activityManager,
        backupExtractorAggregator,
        countAccountFromLdap
    );
  }

  /**
   * Can also be called directly, for example to supply a different Clock. Its parameter order
   * differs from the injected constructor, so match arguments by name rather than by position.
   */
  public ZimbraAccessorFactory(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      ChatBackupHelper chatBackupHelper,
      StoreAccessorProvider storeAccessorProvider,
      StoreManager storeManager,
      LicenseManager licenseManager,
      ZxVFS zxVFS,
      Clock clock,
      ActivityManager activityManager,
      BackupExtractorAggregator backupExtractorAggregator,
      CountAccountFromLdap countAccountFromLdap
  )
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mStoreManager = storeManager;
    mLicenseManager = licenseManager;
    mStorageRoot = zxVFS;
    mActivityManager = activityManager;
    mBackupExtractorAggregator = backupExtractorAggregator;
    mCountAccountFromLdap = countAccountFromLdap;
  }

  /**
   * Each call builds a new ZimbraStoreReadOnly and a new wrapper, and nothing is cached. A caller
   * that needs one accessor across several steps should keep the returned instance.
   */
  public BackupStoreReadOnlyAccessor createZimbraAccessor()
  {
    return new BackupStoreReadOnlyAccessorImpl(
            new ZimbraStoreReadOnly(
                    mProvisioning,
                    mBackupExtractorAggregator,
                    mCountAccountFromLdap),
            mActivityManager
        );
  }
}
