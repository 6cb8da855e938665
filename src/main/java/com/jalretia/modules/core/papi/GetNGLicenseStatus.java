/*
 * Answers only on the network edition; on any other edition it throws a bare RuntimeException
 * instead of building a failed response. It reads the current license once and asks
 * WhitelistChecker four questions about it. It then asks DistributedLicenseWhitelistTimer for the
 * days left under the license's order id, and answers with all of it under "response".
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.whitelist.DistributedLicenseWhitelistTimer;
import com.jalretia.lib.license.whitelist.WhitelistChecker;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.utils.PackageVendor;

/**
 * The whitelist state of the installed license: whether it needs validation, is in the whitelist,
 * the days left before its suspension and whether it is suspended.
 */
public class GetNGLicenseStatus extends ZEPAPIHandler {
  private final PackageVendor                    mPackageVendor;
  private final LicenseManager                   mLicenseManager;
  private final WhitelistChecker                 mWhitelistChecker;
  private final DistributedLicenseWhitelistTimer mDistributedLicenseWhitelistTimer;

  @Inject
  public GetNGLicenseStatus(
    PackageVendor packageVendor,
    LicenseManager licenseManager,
    WhitelistChecker whitelistChecker,
    DistributedLicenseWhitelistTimer distributedLicenseWhitelistTimer
  ) {
    mPackageVendor = packageVendor;
    mLicenseManager = licenseManager;
    mWhitelistChecker = whitelistChecker;
    mDistributedLicenseWhitelistTimer = distributedLicenseWhitelistTimer;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    // This check comes first, so on other editions neither the license nor the whitelist is
    // consulted.
    if (!mPackageVendor.isNetworkEdition()){
      throw new RuntimeException();
    }

    License license = mLicenseManager.getLicense();
    JSONObject status = new JSONObject();
    // Four booleans, one per checker method (needsValidation, inWhitelist, okForNow, suspended),
    // all asked about the same license object.
    status.put("needsValidation", mWhitelistChecker.needsValidation(license));
    status.put("inWhitelist", mWhitelistChecker.isLicenseInWhitelist(license));
    status.put("okForNow", mWhitelistChecker.isOkForNow(license));
    status.put("suspended", mWhitelistChecker.isLicenseSuspended(license));
    Optional<Long> remainingDays = mDistributedLicenseWhitelistTimer.remainingDays(license.getOrderId());
    // remainingDays is added only when the timer returns a value, so the key can be absent; the
    // Long is unboxed to a plain number in the JSON.
    if (remainingDays.hasValue()) {
      status.put("remainingDays", remainingDays.getValue().longValue());
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("response", status);
    return resp.setOk();
  }

  /**
   * Declares false, like the other status and license handlers.
   */
  @Override
  public boolean needsModuleEnabled() {
    return false;
  }
}
