/*
 * Forces a synchronous license renewal and answers with a success message, or with an encoded
 * error when the renewal fails with LicenseRenewError.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

public class DoISPRenewalHandler extends ZEPAPIHandler {
  private final LicenseManager mLicenseManager;

  @Inject
  public DoISPRenewalHandler(
    LicenseManager licenseManager){
    this.mLicenseManager = licenseManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try {
      // Only LicenseRenewError is converted into an error response; any other exception propagates
      // to the caller.
      mLicenseManager.forceLicenseRenewalSync();
    } catch (License.LicenseRenewError licenseRenewError) {
      return encodeError(licenseRenewError);
    }
    // The message is nested under a response key of the JSON before ok is set.
    resp.json().put("response", new JSONObject().put("message", "renew successful"));
    resp.setOk();
    return resp;
  }

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }
}
