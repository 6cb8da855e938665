package com.jalretia.modules.backup.v2;

import com.google.inject.Inject;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;

/**
 * Whether the storage module may be used: the purge then also removes the blobs it keeps for the
 * backup.
 */
public class PowerstoreEnablement
{
  private final LicenseManager mLicenseManager;

  @Inject
  public PowerstoreEnablement(LicenseManager licenseManager)
  {
    mLicenseManager = licenseManager;
  }

  public boolean isEnabled()
  {
    return mLicenseManager.getLicense().isModuleLicensed(ModuleName.POWERSTORE.toString());
  }
}
