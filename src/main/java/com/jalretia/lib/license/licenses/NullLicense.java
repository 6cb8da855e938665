/*
 * A placeholder license with no data behind it: nearly every query throws
 * UnsupportedOperationException, so callers must not ask it about modules, customers, validity,
 * grace or accounts. The few calls that can run without data are harmless instead: the dates and
 * general info dumps leave the JSON object untouched, writeLicense and deleteLicense do nothing,
 * and dailyRenewal keeps the same instance. Any code path that may hold this license should
 * therefore only dump, persist or renew it.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseWriter;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.quantity.LicensedUsers;

import java.util.Calendar;
import java.util.Collection;

public class NullLicense implements License
{
  @Override
  public LicenseModule getModule(String key)
  {
    // Throws for every key, with no fallback module of the kind MigLicense builds for unknown
    // keys.
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<LicenseModule> getModules()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getCompany()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getReseller()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseCustomer()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Calendar issueDate()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getStoreEmail()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPaymentEmail()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getOrderId()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseTypeName()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isModuleLicensed(String key)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void postCheckUpdate(JSONObject response)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isModulePresent(String key)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isPaid()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isValid()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isOlderThan(Calendar legacyDate)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseNotificationList compareWith(License licenseDetail)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean areUsersLicensed(int userCount)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean areUsersLicensedForModule(ModuleName moduleName, int userCount)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseText()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject licenseInfo)
  {
    // Throws, while dumpLicenseInfoToJSON and dumpDatesToCheckUpdateJSON are silent no-ops; only
    // those two dumps are usable on this license.
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateAccountCount()
  {
    // Even refreshing the account count is rejected, since there is no count behind this license.
    throw new UnsupportedOperationException();
  }


  @Override
  public int getAccountCount()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void postActivate(LicenseManager licenseManager)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicensedUsers getLicensedUsers()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicensedUsers getLicensedUsersForModule(ModuleName moduleName)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject jsonObject)
  {

  }

  /**
   * Leaves the given object unchanged, so a dump of this license adds no license fields at all.
   */
  @Override
  public void dumpLicenseInfoToJSON(JSONObject jsonObject)
  {

  }

  @Override
  public License dailyRenewal(LicenseManager mLicenseManager)
  {
    // Returning itself means a daily renewal never replaces this placeholder with another license.
    return this;
  }

  @Override
  public void writeLicense(LicenseWriter licenseWriter)
  {

  }

  /**
   * There is no stored license to remove, so nothing is deleted and UnableToDeleteFileError is
   * never thrown.
   */
  @Override
  public void deleteLicense(LicenseWriter licenseWriter) throws UnableToDeleteFileError
  {

  }

  @Override
  public boolean isWithinGraceInterval()
  {
    // Throws rather than answering false as MigLicense does, so grace checks must not reach this
    // license.
    throw new UnsupportedOperationException();
  }
}
