/*
 * Models a license with no end date: once its start date has passed, its paid modules stay
 * licensed as long as each module's own account check passes. The maintenance end only feeds an
 * out-of-maintenance anomaly and the JSON dump, and never affects validity or licensing. Module
 * checks go to each LicenseModule's isAccountCountWithinLimits with this license passed in, so
 * suite modules can check the license as a whole.
 */
package com.jalretia.lib.license;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.lib.license.anomaly.AnomalyOutOfMaintenancePeriod;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.LicenseNotificationList;
import com.jalretia.lib.license.licenses.UploadedLicense;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.util.Calendar;
import java.util.Collection;

import org.openzal.zal.lib.Clock;

/**
 * A license with no end date. Past its maintenance end it keeps working, with a warning.
 */
class PerpetualLicense extends UploadedLicense
{
  /**
   * Only compared with the clock and dumped; passing it never turns the license off.
   */
  private final Calendar mMaintenanceEnd;

  PerpetualLicense(
      boolean isPaid,
      GlobalAccountCount globalAccountCount,
      CountTeamChatEnabledUsers countTeamChatEnabledUsers,
      String orderId,
      Calendar startDate,
      String company,
      String reseller,
      String customer,
      String storeEmail,
      String paymentEmail,
      Clock clock,
      Collection<LicenseModule> modules,
      String licenseText,
      RawLicense rawLicense,
      Calendar maintenanceEnd
  )
  {
    super(isPaid, globalAccountCount, countTeamChatEnabledUsers, orderId, startDate, company, reseller,
          customer, storeEmail, paymentEmail, clock, modules, licenseText, rawLicense);
    mMaintenanceEnd = maintenanceEnd;
  }

  @Override
  public String getLicenseTypeName()
  {
    return "Perpetual";
  }

  @Override
  public boolean isModuleLicensed(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    if (module.isFreeModule())
    {
      return true;
    }
    // Free modules pass before the start date is even checked; chat modules ignore this total and
    // count their own enabled accounts.
    return isStarted() && module.isAccountCountWithinLimits(mGlobalAccountCount.getTotalAccounts(), this);
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer)
  {
  }

  @Override
  public boolean isModulePresent(String moduleName)
  {
    // Present means the license lists users for the module, even if they are too few for the
    // current accounts.
    return !(getModule(moduleName).getLicensedUsers() instanceof NoLicensedUsers);
  }

  @Override
  public Calendar issueDate()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isValid()
  {
    // Depends on the start date alone; an ended maintenance period leaves the license valid.
    return isStarted();
  }

  public boolean isOutOfMaintenancePeriod()
  {
    return mClock.getCurrentTime().after(mMaintenanceEnd);
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();
    for (String module : new String[] { "ZxBackup", "ZxMobile", "ZxAdmin" })
    {
      // Each of these three modules is checked against the server-wide total: with a limit of 100,
      // 90 accounts warn (900 >= 900) and 101 are critical.
      LicenseUtils.addUndersizedAnomalyIfNecessary(anomalyList, getModule(module).getLicensedUsers(), globalAccountNumber);
    }
    if (isOutOfMaintenancePeriod())
    {
      anomalyList.add(new AnomalyOutOfMaintenancePeriod());
    }
    if (blacklist.contains(mOrderId))
    {
      anomalyList.add(new AnomalyCriticalBlacklisted());
    }
    return anomalyList;
  }

  /**
   * Never ends, so it is never older than another license.
   */
  @Override
  public boolean isOlderThan(Calendar legacyDate)
  {
    return false;
  }

  @Override
  public LicenseNotificationList compareWith(License license)
  {
    return new LicenseNotificationList();
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject licenseInfo)
  {
    licenseInfo.put("dateStart", mStartDate.getTimeInMillis());
    licenseInfo.put("maintenanceEnd", mMaintenanceEnd.getTimeInMillis());
    // Always false, since this license has no end date.
    licenseInfo.put("expired", false);
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject jsonObject)
  {
    // Only the start date is sent; there is no end date to report.
    jsonObject.put("dateStart", mStartDate.getTimeInMillis());
  }
}
