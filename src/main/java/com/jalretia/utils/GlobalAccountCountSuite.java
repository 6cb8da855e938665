/*
 * Implements the global account count by delegating to CountAccountFromLdap. update passes 0 to
 * count, the total passes one day (86,400,000 ms), and the module reads pass twelve hours
 * (43,200,000 ms).
 */
package com.jalretia.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.modules.core.CountAccountFromLdap;

import java.util.concurrent.TimeUnit;

@Singleton
public class GlobalAccountCountSuite implements GlobalAccountCount {

  private final CountAccountFromLdap mCountAccountFromLdap;

  @Inject
  public GlobalAccountCountSuite(
      CountAccountFromLdap countAccountFromLdap
  ) {
    this.mCountAccountFromLdap = countAccountFromLdap;
  }

  @Override
  public void update() {
    mCountAccountFromLdap.count(0L);
  }

  @Override
  public int getTotalAccounts() {
    return mCountAccountFromLdap.count(TimeUnit.DAYS.toMillis(1)).getTotal();
  }

  @Override
  public int getAccountsPerModule(ModuleName moduleName) {
    // BACKUP reads the backup figure and MOBILE the sync figure; any other module falls back to
    // the total count.
    switch (moduleName) {
      case BACKUP: return mCountAccountFromLdap.count(TimeUnit.HOURS.toMillis(12)).getBackup();
      case MOBILE: return mCountAccountFromLdap.count(TimeUnit.HOURS.toMillis(12)).getSync();
      default: return getTotalAccounts();
    }
  }

  @Override
  public long getTimestamp() {
    return mCountAccountFromLdap.getLastCountTimestamp();
  }

}
