/*
 * Brings the stored admin version up to sLastAdminVersion. On start, a version of 0 with no
 * delegated admin accounts is set straight to the latest version. Otherwise a repeating timer,
 * started on a random delay, upgrades the delegation settings. Each tick takes a cluster-wide lock
 * and re-reads the version under it, so only one server performs a given upgrade. stop cancels
 * that timer.
 */
package com.jalretia.modules.admin.services;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.admin.settings.DelegationSettingsEditor;
import com.jalretia.modules.config.ClusterServiceAccessor;

import java.time.Duration;
import java.util.Random;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;

public class AdminUpgradeService implements Service
{
  /**
   * Cluster lock name, so that only one node runs the upgrade at a time.
   */
  private static final String sAdminUpgradeKey = "admin-upgrade";
  /**
   * Target version; the periodic task stops changing anything once the stored version reaches
   * this.
   */
  public static final int sLastAdminVersion = 4;
  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final GlobalConfig           mGlobalConfig;
  private final Provisioning           mProvisioning;
  private final ActivityManager        mActivityManager;
  private final DelegationSettingsEditor mDelegationSettingsEditor;
  private ActivityTimer                mTimer;

  @Inject
  public AdminUpgradeService(
    ClusterServiceAccessor clusterServiceAccessor,
    GlobalConfig globalConfig,
    Provisioning provisioning,
    ActivityManager activityManager,
    DelegationSettingsEditor delegationSettingsEditor)
  {
    mClusterServiceAccessor = clusterServiceAccessor;
    mGlobalConfig           = globalConfig;
    mProvisioning           = provisioning;
    mActivityManager        = activityManager;
    mDelegationSettingsEditor = delegationSettingsEditor;
  }

  /**
   * Visits every account and remembers whether at least one is a delegated admin; the flag never
   * resets once set.
   */
  static class CheckDelegatedAccountVisitor implements SimpleVisitor<Account> {
    private boolean hasDelegatedAdminAccounts = false;

    @Override
    public void visit(Account account) {
      if(account.isIsDelegatedAdminAccount()) {
        hasDelegatedAdminAccounts = true;
      }
    }
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    int adminVersion = mGlobalConfig.getAdminVersion();
    // A version of 0 with no delegated admins has no delegation settings to migrate, so the
    // version jumps straight to the latest and upgradeAdmin is never called. With delegated admins
    // present, it stays 0 and the timer later upgrades from 0 to 4.
    if(adminVersion == 0)
    {
      CheckDelegatedAccountVisitor checkDelegatedAccountVisitor = new CheckDelegatedAccountVisitor();
      mProvisioning.visitAllAccounts(checkDelegatedAccountVisitor);

      if(!checkDelegatedAccountVisitor.hasDelegatedAdminAccounts)
      {
        try {
          mGlobalConfig.setAdminVersion(sLastAdminVersion);
        } catch(InvalidValueForAttributeError ex)
        {
          ZELog.admin.err("Failed " + ModuleName.ADMIN.getCommercialName() + " upgrade to version " + sLastAdminVersion);
          ZELog.admin.err(ZEUtils.exceptionToString(ex));
        }
      }
    }

    // Runs on every start, whatever the stored version is.
    ZxAdminUtils.disableNetworkZimlet(mProvisioning);

    Random random = new Random();
    // The delay is 120 plus up to 120 seconds, between 120 and just under 240 seconds. For
    // example, nextFloat 0.5 gives 180 s, used as both the first delay and the period, so nodes in
    // a cluster tend not to fire together.
    long randomWaitSecs = 120 + (long)(120 * random.nextFloat());
    mTimer = mActivityManager.scheduleActivityAtFixedRate(
      new Upgrade() ,
      Duration.ofSeconds(randomWaitSecs).toMillis(),
      Duration.ofSeconds(randomWaitSecs).toMillis(),
      "Admin version upgrade"
    );
  }

  @Override
  public void stop()
  {
    // Cancels the timer created by start, so start must have run first.
    mTimer.cancel();
    mTimer = null;
  }

  private class Upgrade implements Runnable
  {
    @Override
    public void run()
    {
      int adminVersion = mGlobalConfig.getAdminVersion();
      // The cheap unlocked check skips locking on every tick once the upgrade is done.
      if(adminVersion < sLastAdminVersion)
      {
        try
        {
          // Waits at most 5 seconds for the lock; if another node holds it, this tick does nothing
          // and the next tick tries again.
          boolean locked = mClusterServiceAccessor.tryLock(sAdminUpgradeKey, Duration.ofSeconds(5).toMillis())  ;
          if(locked)
          {
            try
            {
              // Re-read under the lock, because another node may have finished the upgrade between
              // the first check and acquiring the lock.
              adminVersion = mGlobalConfig.getAdminVersion();
              if(adminVersion < sLastAdminVersion)
              {
                ZELog.admin.info("Upgrading " + ModuleName.ADMIN.getCommercialName() + " from version " + adminVersion + " to version " + sLastAdminVersion);
                mDelegationSettingsEditor.upgradeAdmin(adminVersion, sLastAdminVersion);
                // The version is written only after upgradeAdmin returns, so a ZxError from
                // upgradeAdmin leaves the old version and the upgrade is retried on a later tick.
                mGlobalConfig.setAdminVersion(sLastAdminVersion);
                ZELog.admin.info(ModuleName.ADMIN.getCommercialName() + " upgrade to version " + sLastAdminVersion + " completed");
              }
            }
            finally
            {
              // Released in finally so that a failed upgrade does not leave the cluster lock held.
              mClusterServiceAccessor.unlock(sAdminUpgradeKey);
            }
          }
        }
        catch (ZxError ex)
        {
          ZELog.admin.err("Failed " + ModuleName.ADMIN.getCommercialName() + " upgrade to version " + sLastAdminVersion);
          ZELog.admin.err(ZEUtils.exceptionToString(ex));
        }
      }
    }
  }
}
