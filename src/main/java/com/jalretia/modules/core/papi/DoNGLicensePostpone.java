/*
 * Postpones NG license enforcement on the network edition by starting a whitelist extension for
 * the current license's order id, then answers with the NG license status. Any other edition gets
 * a plain RuntimeException. Any exception raised while starting the extension or building the
 * status becomes a response with ok false and error invalid_status.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.whitelist.DistributedLicenseWhitelistTimer;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.utils.PackageVendor;

public class DoNGLicensePostpone extends ZEPAPIHandler {
  private final GetNGLicenseStatus               mGetNGLicenseStatus;
  private final PackageVendor                    mPackageVendor;
  private final DistributedLicenseWhitelistTimer mDistributedLicenseWhitelistTimer;
  private final LicenseManager                   mLicenseManager;

  @Inject
  public DoNGLicensePostpone(
    GetNGLicenseStatus getNGLicenseStatus,
    PackageVendor packageVendor,
    DistributedLicenseWhitelistTimer distributedLicenseWhitelistTimer,
    LicenseManager licenseManager
  ) {
    mGetNGLicenseStatus = getNGLicenseStatus;
    mPackageVendor = packageVendor;
    mDistributedLicenseWhitelistTimer = distributedLicenseWhitelistTimer;
    mLicenseManager = licenseManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    if (!mPackageVendor.isNetworkEdition()){
      throw new RuntimeException();
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();

    try {
      // getLicense is called inside the try, so a failure to get the license or its order id is
      // also reported as invalid_status.
      mDistributedLicenseWhitelistTimer.startExtension(mLicenseManager.getLicense().getOrderId());
      return mGetNGLicenseStatus.handle(context);
    } catch (final Exception e) {
      resp.json().put("error", "invalid_status");
      resp.json().put("ok", false);
      return resp;
    }
  }

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }
}
