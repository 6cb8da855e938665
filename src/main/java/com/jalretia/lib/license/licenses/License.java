/*
 * Declares the contract every license kind fulfils: per-module lookup and licensing checks,
 * customer and order details, validity and anomaly reporting, JSON dumps, account counting, and
 * the activation, renewal and persistence hooks that take a LicenseManager or LicenseWriter.
 * LicenseRenewError is the checked error that dailyRenewal may throw.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseWriter;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.quantity.LicensedUsers;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;

public interface License
{
  public static class LicenseRenewError extends ZxError
  {
    public LicenseRenewError(ErrorCode errorCode)
    {
      super(errorCode);
    }

    /**
     * Wraps any failure under the fixed renew error code and keeps the original throwable as the
     * cause.
     */
    public LicenseRenewError(Throwable e)
    {
      super(ErrorCodes.LICENSE_RENEW_ERROR);
      initCause(e);
    }
  }

  LicenseModule getModule(String key);

  Collection<LicenseModule> getModules();

  String getCompany();

  String getReseller();

  String getLicenseCustomer();

  String getStoreEmail();

  String getPaymentEmail();

  String getOrderId();

  String getLicenseTypeName();

  boolean isModuleLicensed(String key);

  @Deprecated
  void postCheckUpdate(JSONObject response);

  boolean isModulePresent(String key);

  boolean isPaid();

  Calendar issueDate();

  boolean isValid();

  LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber);

  boolean isOlderThan(Calendar legacyDate);

  /**
   * Returns the notifications produced by moving from this license to the given one; the legacy
   * perpetual license returns an empty list, while MigLicense and NullLicense throw.
   */
  LicenseNotificationList compareWith(License nextLicense);

  boolean areUsersLicensed(int userCount);

  /**
   * Takes a ModuleName, while getModule and isModuleLicensed take a plain string key.
   */
  boolean areUsersLicensedForModule(ModuleName key, int userCount);

  LicensedUsers getLicensedUsers();

  LicensedUsers getLicensedUsersForModule(ModuleName key);

  String getLicenseText();

  void dumpSpecificLicenseInfoToJSON(JSONObject licenseInfo);

  void dumpLicenseInfoToJSON(JSONObject licenseInfo);

  void dumpDatesToCheckUpdateJSON(JSONObject jsonObject);

  void updateAccountCount();

  int getAccountCount();

  void postActivate(LicenseManager licenseManager);

  /**
   * Returns the license to use after the daily check; MigLicense and NullLicense return themselves
   * unchanged.
   */
  License dailyRenewal(LicenseManager mLicenseManager) throws LicenseRenewError;

  public void writeLicense(LicenseWriter licenseWriter) throws IOException;

  public void deleteLicense(LicenseWriter licenseWriter) throws UnableToDeleteFileError;

  boolean isWithinGraceInterval();
}
