/*
 * Throws ModuleNotLicensed, naming the SproxyD module, when the current license does not cover it,
 * and otherwise returns normally.
 */
package com.jalretia.modules.sproxyd;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ModuleNotLicensed;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;

/**
 * The sproxyd requests are served only while the license covers the SproxyD module.
 */
@Singleton
public class LicenseChecker
{
  private final LicenseManager mLicenseManager;

  @Inject
  public LicenseChecker(LicenseManager licenseManager)
  {
    mLicenseManager = licenseManager;
  }

  public void checkLicense() throws ZxError
  {
    if (!mLicenseManager.getLicense().isModuleLicensed(ModuleName.SPROXYD.toString()))
    {
      // The same module string is used both as the key checked against the license and as the name
      // carried by the error.
      throw new ModuleNotLicensed(ModuleName.SPROXYD.toString());
    }
  }
}
