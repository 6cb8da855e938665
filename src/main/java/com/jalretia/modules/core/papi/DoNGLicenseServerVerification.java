/*
 * Runs the whitelist daily check against the current license on demand and maps the result to a
 * response, on the network edition only. When no check was needed or the license was added, it
 * returns the NG license status. When the license is not found, the server cannot be reached or
 * the mailbox count is invalid, it returns ok false with a matching error code. Any other result
 * throws UnsupportedOperationException.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.whitelist.WhitelistChecker;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.utils.PackageVendor;

public class DoNGLicenseServerVerification extends ZEPAPIHandler {
  private final GetNGLicenseStatus mGetNGLicenseStatus;
  private final PackageVendor      mPackageVendor;
  private final WhitelistChecker   mWhitelistChecker;
  private final LicenseManager     mLicenseManager;

  @Inject
  public DoNGLicenseServerVerification(
    GetNGLicenseStatus getNGLicenseStatus,
    PackageVendor packageVendor,
    WhitelistChecker whitelistChecker,
    LicenseManager licenseManager
  ) {
    mGetNGLicenseStatus = getNGLicenseStatus;
    mPackageVendor = packageVendor;
    mWhitelistChecker = whitelistChecker;
    mLicenseManager = licenseManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    if (!mPackageVendor.isNetworkEdition()){
      throw new RuntimeException();
    }

    // The license is fetched afresh on every call before the check runs.
    License license = mLicenseManager.getLicense();

    final WhitelistChecker.DailyCheckResult result = mWhitelistChecker.dailyCheck(license);
    switch (result){
      // NO_NEED falls through to LICENSE_ADDED, so both are treated as success and answered with
      // the status.
      case NO_NEED:
      case LICENSE_ADDED:
        return mGetNGLicenseStatus.handle(context);
      // Each failure case builds its response in its own block so the local name resp can be
      // reused; callers tell the cases apart by the error string.
      case LICENSE_NOT_FOUND: {
        final ZEPAPIResponse resp = new ZEPAPIResponse();
        resp.json().put("error", "license_not_found");
        resp.json().put("ok", false);
        return resp;
      }
      case NETWORK_ERROR: {
        final ZEPAPIResponse resp = new ZEPAPIResponse();
        resp.json().put("error", "cannot_communicate");
        resp.json().put("ok", false);
        return resp;
      }
      case INVALID_MAILBOXES: {
        final ZEPAPIResponse resp = new ZEPAPIResponse();
        resp.json().put("error", "invalid_mailbox_num");
        resp.json().put("ok", false);
        return resp;
      }
      // Any result not listed above ends the request with an exception rather than a response.
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }
}
