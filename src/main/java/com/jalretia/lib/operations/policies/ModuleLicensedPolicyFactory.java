/*
 * Creates a licence policy for a given module, handing each one the single injected LicenseManager
 * so callers supply only the module name.
 */
package com.jalretia.lib.operations.policies;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;

@Singleton
public class ModuleLicensedPolicyFactory
{
  private final LicenseManager mLicenseManager;

  @Inject
  public ModuleLicensedPolicyFactory(LicenseManager licenseManager)
  {
    mLicenseManager = licenseManager;
  }

  public ModuleLicensedPolicy create(ModuleName moduleName)
  {
    return new ModuleLicensedPolicy(mLicenseManager, moduleName);
  }
}
