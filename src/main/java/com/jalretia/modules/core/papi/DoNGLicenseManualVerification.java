/*
 * Adds a manually entered code to the license whitelist and then returns the same response as the
 * NG license status handler. It works only on the network edition; on any other edition it throws
 * a plain RuntimeException. An invalid code or an invalid mailbox number produces a response with
 * ok false and an error key instead.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.license.whitelist.WhitelistChecker;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.utils.PackageVendor;

public class DoNGLicenseManualVerification extends ZEPAPIHandler {
  private final GetNGLicenseStatus mGetNGLicenseStatus;
  private final PackageVendor mPackageVendor;
  private final WhitelistChecker mWhitelistChecker;

  @Inject
  public DoNGLicenseManualVerification(
    GetNGLicenseStatus getNGLicenseStatus,
    PackageVendor packageVendor,
    WhitelistChecker whitelistChecker
  ) {
    mGetNGLicenseStatus = getNGLicenseStatus;
    mPackageVendor = packageVendor;
    mWhitelistChecker = whitelistChecker;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    if (!mPackageVendor.isNetworkEdition()){
      throw new RuntimeException();
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();

    //add to whitelist
    try {
      // The status handler runs only after addToWhitelist returns without throwing.
      mWhitelistChecker.addToWhitelist(context.getParameter("text"));
      return mGetNGLicenseStatus.handle(context);
    } catch (WhitelistChecker.InvalidCode ignore) {
      // These error responses are built by hand with error and ok keys rather than through
      // encodeError, so callers tell the cases apart by the strings invalid_text and
      // invalid_mailbox_num.
      resp.json().put("error", "invalid_text");
      resp.json().put("ok", false);
      return resp;
    } catch (WhitelistChecker.InvalidMailboxNum ignore){
      resp.json().put("error", "invalid_mailbox_num");
      resp.json().put("ok", false);
      return resp;
    }
  }

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }
}
