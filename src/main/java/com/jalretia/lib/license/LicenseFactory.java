/*
 * Declares how License objects are built from raw license bytes, optionally with a raw renewal,
 * and how an ISPLicense is renewed. Each failure surfaces as a LicenseError or a declared checked
 * exception.
 */
package com.jalretia.lib.license;

import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.license.licenses.ISPLicense;
import com.jalretia.lib.license.licenses.License;

import java.io.UnsupportedEncodingException;

public interface LicenseFactory
{
  void setIsTesting( boolean b );

  String extractJsonLicense( byte[] data ) throws UnsupportedEncodingException;

  License createLicense( RawLicense data ) throws LicenseError;

  License createLicense( RawLicense rawLicense, RawRenewLicense rawRenewLicense ) throws LicenseError;

  ISPLicense renewISPLicense( ISPLicense ISPLicense, RawRenewLicense rawRenewLicense ) throws JSONException, LicenseError;
}
