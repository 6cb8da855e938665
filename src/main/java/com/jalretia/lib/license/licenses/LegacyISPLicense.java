/*
 * Models a license with one fixed date window and no remote renewal. Validity, module licensing,
 * anomalies and the JSON dumps all follow from whether the clock lies strictly between the start
 * and end dates. It reports the same ISP type name as ISPLicense but dumps ispLegacy as false.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseDumper;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseUtils;
import com.jalretia.lib.license.RawLicense;
import com.jalretia.lib.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.lib.license.anomaly.AnomalyCriticalExpired;
import com.jalretia.lib.license.anomaly.AnomalyWarningExpire;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.notifications.WarningOlder;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.util.Calendar;
import java.util.Collection;

import org.openzal.zal.lib.Clock;

public class LegacyISPLicense extends UploadedLicense
{
  /**
   * Kept as passed in, so this license shares the caller's Calendar object.
   */
  private final Calendar mEndDate;

  public LegacyISPLicense(
          boolean isPaid,
          GlobalAccountCount globalAccountCount,
          CountTeamChatEnabledUsers countTeamChatEnabledUsers, String orderId,
          Calendar startDate,
          Calendar endDate,
          String company,
          String reseller,
          String customer,
          String storeEmail,
          String paymentEmail,
          Clock clock,
          Collection<LicenseModule> modules, String licenseText, RawLicense rawLicense)
  {
    super(isPaid, globalAccountCount, countTeamChatEnabledUsers, orderId, startDate, company, reseller,
          customer, storeEmail, paymentEmail, clock, modules, licenseText, rawLicense);
    mEndDate = endDate;
  }

  @Override
  public String getLicenseTypeName()
  {
    return "ISP";
  }

  /**
   * Free modules are licensed regardless of dates. Others need the date window open and the total
   * account count within the module's limit.
   */
  @Override
  public boolean isModuleLicensed(String moduleName)
  {
    LicenseModule module = getModule(moduleName);

    if (module.isFreeModule())
    {
      return true;
    }

    if (!isDateValid())
    {
      return false;
    }

    return module.isAccountCountWithinLimits(mGlobalAccountCount.getTotalAccounts(),this);
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer)
  {
  }

  /**
   * Presence requires the module to license at least one user and the current account count to fit
   * its limit; dates are ignored.
   */
  @Override
  public boolean isModulePresent(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    return module.getLicensedUsers().areUsersLicensed(1) &&
           module.isAccountCountWithinLimits(mGlobalAccountCount.getTotalAccounts(),this);
  }

  @Override
  public Calendar issueDate() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isValid() {
    return isDateValid();
  }

  /**
   * Both bounds are strict, so at exactly mStartDate or mEndDate the license is invalid. A license
   * that has not started is treated the same as an expired one.
   */
  public boolean isDateValid()
  {
    Calendar now = mClock.getCurrentTime();
    return now.after(mStartDate) && now.before(mEndDate);
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();

    String[] modules = new String[] { "ZxBackup", "ZxMobile", "ZxAdmin" };

    for (String module : modules)
    {
      LicenseModule licenseModule = getModule(module);
      LicenseUtils.addUndersizedAnomalyIfNecessary(anomalyList, licenseModule.getLicensedUsers(), globalAccountNumber);
    }

    // Computed before the validity check. For a license that has not started it is positive, but
    // the expired anomaly is reported instead of a warning.
    long daysToExpiration = getDaysToExpiration();

    // Before the start and after the end both give AnomalyCriticalExpired. The 14-day warning
    // applies only inside the window: 10 days and 5 hours left gives AnomalyWarningExpire(10).
    if (!isDateValid())
    {
      anomalyList.add(new AnomalyCriticalExpired());
    }
    else if (daysToExpiration < 14)
    {
      anomalyList.add(new AnomalyWarningExpire(daysToExpiration));
    }

    // Checked regardless of the date outcome.
    if( blacklist.contains(mOrderId) )
    {
      anomalyList.add(new AnomalyCriticalBlacklisted());
    }

    return anomalyList;
  }

  /**
   * Compares by end date only.
   */
  @Override
  public boolean isOlderThan(Calendar date)
  {
    return mEndDate.before(date);
  }

  @Override
  public LicenseNotificationList compareWith(License license)
  {
    LicenseNotificationList result = new LicenseNotificationList();
    // Warns when the other license's end date falls before this one's.
    if (license.isOlderThan(mEndDate))
    {
      result.add(new WarningOlder());
    }
    return result;
  }

  /**
   * Whole days until mEndDate, truncated toward zero and floored at 0.
   */
  public long getDaysToExpiration()
  {
    long now = mClock.getCurrentTime().getTimeInMillis();
    long end = mEndDate.getTimeInMillis();
    long res = (end - now) / (24*3600*1000);
    return res < 0 ? 0 : res;
  }

  /**
   * expired is true both before the start date and after the end date.
   */
  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info)
  {
    info.put("dateStart",mStartDate.getTimeInMillis());
    info.put("dateEnd",mEndDate.getTimeInMillis());
    info.put("expired",!isDateValid());
    info.put("ispLegacy",false);
  }

  @Override
  public void dumpLicenseInfoToJSON(JSONObject info) {
    LicenseDumper licenseDumper = new LicenseDumper.UploadedLicenseDumper(this);
    licenseDumper.dumpToJSON(info);
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj)
  {
    obj.put("dateStart",mStartDate.getTimeInMillis());
    obj.put("dateEnd",mEndDate.getTimeInMillis());
  }
}
