/*
 * Guards LicenseManager.restoreDefaultLicense() behind the iamsure flag, logs the removal, and
 * answers with a fixed message under "response".
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.tordara.jalretia.lib.log.ZELog;

/**
 * Drops the installed license, back to the trial, only when the request says iamsure true.
 */
public class DoRemoveLicenseHandler extends ZEPAPIHandler {
  private final LicenseManager mLicenseManager;

  @Inject
  public DoRemoveLicenseHandler(LicenseManager licenseManager) {
    mLicenseManager = licenseManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    // iamsure defaults to false, so a request without it fails and leaves the license in place.
    if (!context.getBoolean("iamsure", false)) {
      return ZEPAPIResponse.fail("The license is removed only with iamsure true");
    }
    mLicenseManager.restoreDefaultLicense();
    ZELog.core.info("License removed");
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("response", new JSONObject().put("message", "License removed"));
    return resp.setOk();
  }

  /**
   * Declares false, as GetAllOperationsHandler and GetNGLicenseStatus also do.
   */
  @Override
  public boolean needsModuleEnabled() {
    return false;
  }
}
