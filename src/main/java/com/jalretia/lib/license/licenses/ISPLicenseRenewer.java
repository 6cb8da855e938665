/*
 * Performs one renewal round trip. It gathers server identity, version, the license's order id and
 * signature, and account counts, posts them as JSON to the isp_check URL, and turns the base64
 * renew_key of a valid answer into a new ISPLicense through LicenseFactory. A false or missing
 * valid flag becomes ISPValidationFailed, and almost any other failure inside the request becomes
 * ISPRenewalCommunicationFailed. ISPLicense relies on this split to decide whether to retry.
 */
package com.jalretia.lib.license.licenses;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseFactory;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.RawRenewLicense;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.core.CountAccountFromLdap;
import com.jalretia.utils.JalretiaVersion;

import org.apache.commons.codec.binary.Base64;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class ISPLicenseRenewer
{
  private final Provisioning mProvisioning;
  private final ConfigAccessor mConfigAccessor;
  private final LicenseFactory mLicenseFactory;
  private final CountAccountFromLdap mCountAccountFromLdap;
  private final UrlProvider mUrlProvider;


  @Inject
  public ISPLicenseRenewer(Provisioning provisioning, ConfigAccessor configAccessor, LicenseFactory licenseFactory,
                           CountAccountFromLdap countAccountFromLdap,
                           UrlProvider urlProvider)
  {
    mProvisioning = provisioning;
    mConfigAccessor = configAccessor;
    mLicenseFactory = licenseFactory;
    mCountAccountFromLdap = countAccountFromLdap;
    mUrlProvider = urlProvider;
  }

  public ISPLicense renewLicense(ISPLicense license, LicenseManager licenseManager, boolean uploadCheck)
          throws License.LicenseRenewError, ZimbraException {

    ZELog.core.info("Starting " + (uploadCheck ? "temporary " : "") + "ISP renewal");
    JSONObject request = new JSONObject();

    // Passes one day in milliseconds (86,400,000). This call and getLocalServer run before the
    // try, so their exceptions escape without becoming communication failures.
    CountAccountFromLdap.CountResult count = mCountAccountFromLdap.count(1000L * 60 * 60 * 24);

    request.put("localServerId", mProvisioning.getLocalServer().getId());
    request.put("hostname", mConfigAccessor.getHostname());
    request.put("commit", "33625e1289577c00c11d678ee53a468c77326812");
    request.put("version", JalretiaVersion.current.toString());

    request.put("order_id", license.getOrderId());
    request.put("signature", license.getSignature());

    request.put("numGlobalAccount", count.getTotal());

    request.put("numGlobalPaidBackupEnabled", count.getBackup());

    // Sync count is sent obfuscated
    request.put("AK47", count.getSync() * 71 ^ 0x54ca31a8);

    request.put("numGlobalPaidTalkEnabled", count.getTalk());

    // Sent only for the temporary check; otherwise the key is left out rather than sent as false.
    if (uploadCheck) {
      request.put("pre_upload_license_check", true);
    }

    try {
      String rawAnswer = ZEUtils.rawUpdateRequest(mUrlProvider.get("isp_check"), request);

      JSONObject answer = JSONObject.fromString(rawAnswer);

      // A missing valid key counts as a refusal.
      if (!answer.optBoolean("valid", false)) {
          throw new ISPValidationFailed();
      }

      String renewKey = answer.getString("renew_key");
      RawRenewLicense rawRenewLicense = new RawRenewLicense(Base64.decodeBase64(renewKey));
      ISPLicense newLicense = mLicenseFactory.renewISPLicense(license, rawRenewLicense);

      ZELog.core.info("ISP renewal succeed");

      return newLicense;
    }
    catch (License.LicenseRenewError ex) {
        // Passes renewal errors, including the ISPValidationFailed thrown above, through
        // unchanged, so the catch-all below does not relabel them.
        throw ex;
    }
    catch (Throwable ex) {
      // Everything else, including an unparsable answer or a missing renew_key, becomes a
      // communication failure with the original exception as cause; the details go only to the
      // debug log.
      ZELog.core.debug("ISP Check failed: " + ZEUtils.exceptionToString(ex));

        ISPRenewalCommunicationFailed newEx = new ISPRenewalCommunicationFailed();
        newEx.initCause(ex);
        throw newEx;
    }

  }

  /**
   * Raised when the server cannot be reached or its answer cannot be used;
   * ISPLicense.remoteRenewal retries on it.
   */
  public static class ISPRenewalCommunicationFailed extends License.LicenseRenewError {
    public ISPRenewalCommunicationFailed() {
      super(ErrorCodes.UNABLE_TO_CONTACT_JALRETIA_ISP_SERVER);
    }
  }

  /**
   * Raised when the server answers that the license is not valid; ISPLicense.remoteRenewal never
   * retries it.
   */
  public static class ISPValidationFailed extends License.LicenseRenewError {
    public ISPValidationFailed() {
      super(ErrorCodes.UNALBE_TO_AUTHORIZE_ISP_LICENSE);
    }
  }

}
