/*
 * Confirms a web license upload that DoWebUploadLicenseHandler held back because of warnings. It
 * rebuilds the request around the license bytes that handler saved in the shared static field and
 * sets checkWarnings to false. It then runs the parent's upload flow, so the license is activated
 * and forwarded without a second warning check. Its responses are plain JSON rather than the
 * parent's HTML page, and a success carries the new license's emails and the current warning
 * recipients.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.license.LicenseFactory;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.RawLicense;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.PackageVendor;

import java.util.Map;

import org.openzal.zal.Provisioning;

public class DoWebConfirmLicenseHandler extends DoWebUploadLicenseHandler {

  private final Provisioning mProvisioning;
  private final ServerConfig mServerConfig;

  /**
   * DoWebUploadLicenseHandler writes this field when a license raises warnings, and handle reads
   * it on confirmation. Being static, it holds a single pending license for the whole process, and
   * any later warned upload replaces it.
   */
  static public RawLicense sRawLicense = null;

  @Inject
  public DoWebConfirmLicenseHandler(
    Provisioning provisioning,
    LicenseManager licenseManager,
    LicenseFactory licenseFactory,
    ConfigAccessor configAccessor,
    PackageVendor packageVendor,
    PublicAPIManager publicAPIManager,
    ConfigProvider configProvider
  ){
    super(provisioning,
          licenseManager,
          licenseFactory,
          configAccessor,
          packageVendor,
          publicAPIManager,
          configProvider);
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    // checkWarnings is put into the map returned by getOriginalParameters, and that same map is
    // handed to the new context, so the parent reads it as false.
    Map<String, String> parameters = context.getOriginalParameters();
    parameters.put("checkWarnings", "false");

    // Apart from the parameters, only the content differs from the incoming context: it becomes
    // the stored license bytes, so the body of the confirming request itself is ignored.
    ZEPAPIContext newContext =
    new ZEPAPIContext(context.getOrigin(),
                      context.getModuleName(),
                      context.getAction(),
                      parameters,
                      sRawLicense.data,
                      context.isAuth(),
                      context.isAdmin(),
                      context.isDelagatedAdmin(),
                      context.getAuthAccount(),
                      mProvisioning);
    return super.handle(newContext);
  }

  @Override
  protected ZEPAPIResponse createErrorResponse(String error)
  {
    ZEPAPIResponse response = new ZEPAPIResponse();

    ZELog.core.warn(error);
    response.json().put("error", error);
    response.json().put("ok", false);
    return response;
  }

  @Override
  protected ZEPAPIResponse createResponse(ZEPAPIContext context,
                                          String result,
                                          String paymentEmail,
                                          String storeEmail)
  {
    ZEPAPIResponse response = new ZEPAPIResponse();
    response.json().put("ok", true);
    // The result and email arguments are ignored. The emails are read from mNewLicense, which the
    // parent sets while parsing before it can reach any success response.
    response.json().put("payment_mail",mNewLicense.getPaymentEmail());
    response.json().put("store_mail", mNewLicense.getStoreEmail());
    response.json().put("current_notif_value",
      mServerConfig.getLicenseWarningContacts(mProvisioning.getLocalServer()));
    return response;
  }
}
