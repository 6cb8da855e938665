package com.jalretia.lib.license;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.quantity.LicensedUsers;

/**
 * A module that comes with the suite: it is usable as long as the license as a whole covers the
 * server's accounts.
 */
public class SuiteLicensedModule extends LicenseModule
{
  public SuiteLicensedModule(ModuleName key, LicensedUsers users, boolean freeModule)
  {
    super(key.getModuleName(), users, freeModule);
  }

  @Override
  public boolean isAccountCountWithinLimits(int accountCount, License globalLicense)
  {
    return globalLicense.areUsersLicensed(accountCount);
  }
}
