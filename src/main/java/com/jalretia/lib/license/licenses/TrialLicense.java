/*
 * Stands in as the license when none is uploaded: the trial runs 30 days from a cloned start date,
 * and every answer about modules and users comes from comparing the Clock with that end time.
 * Modules are built on demand by getModule, not stored: ZxCore is always free and unlimited, while
 * any other key is unlimited before expiry and has no users afterwards. Account counting goes to
 * GlobalAccountCount, and the file and renewal hooks do nothing.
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
import com.jalretia.lib.license.anomaly.AnomalyCriticalExpired;
import com.jalretia.lib.license.anomaly.AnomalyWarningExpire;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.lib.license.quantity.UnlimitedLicensedUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.openzal.zal.lib.Clock;

/**
 * The license in force when none was uploaded: every module, for any number of accounts, for 30
 * days from the trial start. Afterwards only the free core module stays licensed.
 */
public class TrialLicense implements License
{
  /**
   * Thirty times the day length from LicenseManager, in milliseconds; getDaysToExpiration divides
   * by that same length.
   */
  public static final long TRIAL_PERIOD = 30L * LicenseManager.MILLIS_IN_DAY;

  /**
   * getModules reports these in this order after ZxCore, ten modules in all; keys not listed still
   * get modules from getModule.
   */
  private static final String[] sModules = {
    "ZxBackup", "ZxPowerstore", "ZxAdmin", "ZxMobile", "ZxChat", "ZxDrive", "ZxDocs", "ZxHA", "ZxAuth"
  };

  private final Calendar mStartDate;
  private final GlobalAccountCount mGlobalAccountCount;
  private final Clock mClock;

  public TrialLicense(Calendar startDate, GlobalAccountCount globalAccountCount, Clock clock)
  {
    // Cloned so later changes to the caller's Calendar cannot move the trial; getStartDate hands
    // out this copy itself.
    mStartDate = (Calendar) startDate.clone();
    mGlobalAccountCount = globalAccountCount;
    mClock = clock;
  }

  public Calendar getStartDate()
  {
    return mStartDate;
  }

  public long getEndTime()
  {
    return mStartDate.getTimeInMillis() + TRIAL_PERIOD;
  }

  public boolean isExpired()
  {
    // Strict, so the trial is still running at exactly its end time.
    return mClock.now() > getEndTime();
  }

  /**
   * Whole days left, truncated and never negative.
   */
  public long getDaysToExpiration()
  {
    // With the end 13.5 days ahead the quotient truncates to 13; after the end the negative result
    // is clamped to 0.
    long res = (getEndTime() - mClock.now()) / LicenseManager.MILLIS_IN_DAY;
    return res < 0 ? 0 : res;
  }

  @Override
  public LicenseModule getModule(String key)
  {
    // Matched ignoring case, but the returned module is always named ZxCore.
    if ("ZxCore".equalsIgnoreCase(key))
    {
      return new LicenseModule("ZxCore", new UnlimitedLicensedUsers(), true);
    }
    // A new module is built on each call, for any key, including names not in the list above.
    return new LicenseModule(key, isExpired() ? new NoLicensedUsers() : new UnlimitedLicensedUsers(), false);
  }

  @Override
  public Collection<LicenseModule> getModules()
  {
    List<LicenseModule> modules = new ArrayList<>();
    modules.add(getModule("ZxCore"));
    for (String module : sModules)
    {
      modules.add(getModule(module));
    }
    return modules;
  }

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
    return "";
  }

  @Override
  public String getLicenseTypeName()
  {
    return "Trial";
  }

  @Override
  public boolean isModuleLicensed(String key)
  {
    // Only ZxCore is free, so after expiry it is the only module still licensed.
    return getModule(key).isFreeModule() || !isExpired();
  }

  @Override
  public void postCheckUpdate(JSONObject response)
  {
  }

  @Override
  public boolean isModulePresent(String key)
  {
    // Always true, even for unknown keys, because getModule builds a module for any name.
    return true;
  }

  @Override
  public boolean isPaid()
  {
    return false;
  }

  @Override
  public Calendar issueDate()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isValid()
  {
    return !isExpired();
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();
    // Neither argument is used, so only the date is checked; below 14 whole days it warns, as 13
    // days 23 hours truncates to 13.
    if (isExpired())
    {
      anomalyList.add(new AnomalyCriticalExpired());
    }
    else if (getDaysToExpiration() < 14)
    {
      anomalyList.add(new AnomalyWarningExpire(getDaysToExpiration()));
    }
    return anomalyList;
  }

  @Override
  public boolean isOlderThan(Calendar legacyDate)
  {
    return getEndTime() < legacyDate.getTimeInMillis();
  }

  @Override
  public LicenseNotificationList compareWith(License nextLicense)
  {
    return new LicenseNotificationList();
  }

  @Override
  public boolean areUsersLicensed(int userCount)
  {
    // The count is ignored: before expiry any number is covered, afterwards none.
    return !isExpired();
  }

  @Override
  public boolean areUsersLicensedForModule(ModuleName key, int userCount)
  {
    // ZxCore keeps unlimited users after expiry; every other key follows the trial's state.
    return getModule(key.getModuleName()).getLicensedUsers().areUsersLicensed(userCount);
  }

  @Override
  public LicensedUsers getLicensedUsers()
  {
    return isExpired() ? new NoLicensedUsers() : new UnlimitedLicensedUsers();
  }

  @Override
  public LicensedUsers getLicensedUsersForModule(ModuleName key)
  {
    return getModule(key.getModuleName()).getLicensedUsers();
  }

  @Override
  public String getLicenseText()
  {
    return "";
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject licenseInfo)
  {
    // The start date goes under startDate here, while the check-update dump writes dateStart.
    licenseInfo.put("startDate", mStartDate.getTimeInMillis());
    licenseInfo.put("dateEnd", getEndTime());
    licenseInfo.put("expired", isExpired());
  }

  @Override
  public void dumpLicenseInfoToJSON(JSONObject licenseInfo)
  {
    new LicenseDumper.TrialLicenseDumper(this).dumpToJSON(licenseInfo);
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject jsonObject)
  {
    jsonObject.put("dateStart", mStartDate.getTimeInMillis());
    jsonObject.put("dateEnd", getEndTime());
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
  public License dailyRenewal(LicenseManager licenseManager)
  {
    // Nothing is renewed; the same trial object is returned.
    return this;
  }

  /**
   * A trial has no file: its start date is kept by the trial date store.
   */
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
