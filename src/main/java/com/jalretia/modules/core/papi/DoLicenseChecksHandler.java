/*
 * Refreshes the license's account count and, on every edition except the network edition, runs the
 * license checks, then replies ok.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.utils.PackageVendor;

public class DoLicenseChecksHandler extends ZEPAPIHandler {
  private final LicenseManager mLicenseManager;
  private final PackageVendor mPackageVendor;

  @Inject
  public DoLicenseChecksHandler(LicenseManager licenseManager, PackageVendor packageVendor) {
    mLicenseManager = licenseManager;
    mPackageVendor = packageVendor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    // The account count is updated on every edition; on the network edition this is the only work
    // done.
    mLicenseManager.updateAccountCount();
    if(!mPackageVendor.isNetworkEdition()) {
      mLicenseManager.licenseChecks(true);
    }
    return ZEPAPIResponse.ok();
  }

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }
}
