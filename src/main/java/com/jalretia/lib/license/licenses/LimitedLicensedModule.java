/*
 * A license module whose user limit is checked against the account count for its own ModuleName
 * instead of the license-wide total.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.utils.GlobalAccountCount;

public class LimitedLicensedModule extends LicenseModule
{
  private final ModuleName module;
  private final GlobalAccountCount globalAccountCount;

  public LimitedLicensedModule(
      ModuleName key,
      LicensedUsers users,
      boolean freeModule,
      GlobalAccountCount globalAccountCount
  )
  {
    super(key.getModuleName(), users, freeModule);
    module = key;
    this.globalAccountCount = globalAccountCount;
  }

  @Override
  public LicensedUsers getLicensedUsers()
  {
    return mLicensedUsers;
  }

  @Override
  public boolean isIndipendentQuantity()
  {
    return true;
  }

  @Override
  public boolean isAccountCountWithinLimits(int accountCount, License globalLicense)
  {
    // Both parameters are ignored; the count comes from globalAccountCount for this one module, so
    // the limit applies per module.
    return mLicensedUsers.areUsersLicensed(globalAccountCount.getAccountsPerModule(module));
  }
}
