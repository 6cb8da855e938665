package com.jalretia.lib.license;

import com.jalretia.lib.Error.InvalidLicenseError;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.Error.LicenseNotLongerValidError;
import com.jalretia.lib.Error.UnableToVerifyLicenseError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.PackageVendor;

import java.nio.charset.StandardCharsets;

/**
 * Checks raw license data before it is parsed: the layout, the blacklist, then the signature. The
 * key that license signatures are checked with is not part of this source, so no signature can be
 * verified and every license that reaches that step is refused.
 */
class LicenseValidator
{
  private final Blacklist mBlacklist;

  LicenseValidator(Blacklist blacklist, PackageVendor packageVendor)
  {
    mBlacklist = blacklist;
  }

  void validate(RawLicense rawLicense) throws LicenseError
  {
    String text = new String(rawLicense.data, StandardCharsets.ISO_8859_1);
    int separatorIdx = text.indexOf('\n');
    if (separatorIdx <= 0)
    {
      throw new InvalidLicenseError("Format");
    }
    JSONObject body;
    try
    {
      body = JSONObject.fromString(text.substring(separatorIdx + 1));
    }
    catch (Exception e)
    {
      LicenseError error = new InvalidLicenseError("Format");
      error.initCause(e);
      throw error;
    }
    String orderId = body.optString("order_id", "");
    if (!orderId.isEmpty() && mBlacklist.contains(orderId))
    {
      throw new LicenseNotLongerValidError(orderId);
    }
    throw new UnableToVerifyLicenseError();
  }
}
