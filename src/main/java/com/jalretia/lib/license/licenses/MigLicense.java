/*
 * A built-in license kind named ZxMig with empty license text, answering module questions from a
 * fixed table built in the constructor: ZxBackup and ZxCore with unlimited users, ZxPowerstore,
 * ZxAdmin, ZxMobile and ZxChat with none, and ZxChat and ZxCore flagged free. Account counts come
 * from the GlobalAccountCount passed in. Customer details are empty strings, anomalies are an
 * empty list, persistence and renewal do nothing, and calls needing an order, a date, validity or
 * a global user quantity throw UnsupportedOperationException.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseDumper;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseWriter;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.lib.license.quantity.UnlimitedLicensedUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MigLicense implements License
{
  /**
   * Keyed by module name string; filled once in the constructor and never changed afterwards.
   */
  private final Map<String, LicenseModule> mModuleMap;

  public MigLicense(GlobalAccountCount globalAccountCount)
  {
    mModuleMap = new HashMap<String, LicenseModule>();

    // The two quantity fields are declared below the constructor, but instance initializers run
    // before the constructor body, so they are already set here.
    mModuleMap.put(
      "ZxBackup",
      new LicenseModule(
        "ZxBackup",
        mUnlimitedLicensedUsers,
        false
      )
    );
    mModuleMap.put(
      "ZxPowerstore",
      new LicenseModule(
        "ZxPowerstore",
        mNoLicensedUsers,
        false
      )
    );
    mModuleMap.put(
      "ZxAdmin",
      new LicenseModule(
        "ZxAdmin",
        mNoLicensedUsers,
        false
      )
    );
    mModuleMap.put(
      "ZxMobile",
      new LicenseModule(
        "ZxMobile",
        mNoLicensedUsers,
        false
      )
    );
    mModuleMap.put(
      "ZxChat",
      new LicenseModule(
        "ZxChat",
        mNoLicensedUsers,
        true
      )
    );
    mModuleMap.put(
      "ZxCore",
      new LicenseModule(
        "ZxCore",
        mUnlimitedLicensedUsers,
        true
      )
    );
    mGlobalAccountCount = globalAccountCount;
  }

  /**
   * One instance of each quantity is shared by every module that needs it rather than one per
   * module.
   */
  private final UnlimitedLicensedUsers mUnlimitedLicensedUsers = new UnlimitedLicensedUsers();
  private final NoLicensedUsers mNoLicensedUsers = new NoLicensedUsers();

  @Override
  public LicenseModule getModule(String key)
  {
    if (mModuleMap.containsKey(key))
    {
      return mModuleMap.get(key);
    }

    // An unknown key gets a fresh module with no licensed users that is not added to the map, so
    // getModules never lists it and each call returns a new object.
    return new LicenseModule(
        key,
        mNoLicensedUsers,
        false
    );
  }

  @Override
  public Collection<LicenseModule> getModules()
  {
    // A live view of the map's values, not a copy.
    return mModuleMap.values();
  }

  private final GlobalAccountCount mGlobalAccountCount;

  @Override
  public String getCompany()
  {
    return "";
  }

  @Override
  public String getReseller()
  {
    return "";
  }

  @Override
  public String getLicenseCustomer()
  {
    return "";
  }

  @Override
  public String getStoreEmail()
  {
    return "";
  }

  @Override
  public String getPaymentEmail()
  {
    return "";
  }

  @Override
  public String getOrderId()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Calendar issueDate()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLicenseTypeName()
  {
    return "ZxMig";
  }

  @Override
  public boolean isModuleLicensed(String key)
  {
    LicenseModule module = getModule(key);

    // Unlike the legacy perpetual license there is no version check; the result rests only on the
    // module's limit against the total account count.
    return module.isAccountCountWithinLimits(mGlobalAccountCount.getTotalAccounts(), this);
  }

  @Override
  public void postCheckUpdate(JSONObject response)
  {

  }

  @Override
  public boolean isModulePresent(String key)
  {
    // Hardcoded to the two modules that have unlimited users, independent of the table's free
    // flags.
    return key.equals("ZxCore") || key.equals("ZxBackup");
  }

  @Override
  public boolean isPaid()
  {
    return false;
  }

  @Override
  public boolean isValid()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseAnomalyList getAnomalyList(
      Blacklist blacklist,
      long globalAccountNumber
  )
  {
    return new LicenseAnomalyList();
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
    // Reads the map directly, so an unknown module gives false rather than going through the
    // fallback module from getModule.
    LicenseModule module = mModuleMap.get(moduleName.getModuleName());

    if (module != null)
    {
      return module.getLicensedUsers().areUsersLicensed(userCount);
    }

    return false;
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
  public String getLicenseText()
  {
    return "";
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject licenseInfo)
  {

  }

  @Override
  public void dumpLicenseInfoToJSON(JSONObject jsonObject)
  {
    LicenseDumper licenseDumper = new LicenseDumper.MigLicenseDumper(this);
    licenseDumper.dumpToJSON(jsonObject);
  }

  @Override
  public void updateAccountCount()
  {
    mGlobalAccountCount.update();
  }

  @Override
  public int getAccountCount()
  {
    return mGlobalAccountCount.getTotalAccounts();
  }

  @Override
  public void postActivate(LicenseManager licenseManager)
  {

  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject jsonObject)
  {

  }

  @Override
  public License dailyRenewal(LicenseManager mLicenseManager)
  {
    // Nothing to renew, so the same instance stays active.
    return this;
  }

  @Override
  public void writeLicense(LicenseWriter licenseWriter)
  {

  }

  @Override
  public void deleteLicense(LicenseWriter licenseWriter) throws UnableToDeleteFileError
  {

  }

  @Override
  public boolean isWithinGraceInterval()
  {
    return false;
  }
}
