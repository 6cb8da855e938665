/*
 * Models a license valid between a start and an end date: isValid combines isStarted from
 * UploadedLicense with a strict end check against the injected Clock. isModuleLicensed lets free
 * modules through, then requires validity, then defers the account check to each LicenseModule.
 * Anomaly collection adds per-module undersize checks, at most one start or expiry anomaly, and a
 * blacklist check on the order id.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseUtils;
import com.jalretia.lib.license.RawLicense;
import com.jalretia.lib.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.lib.license.anomaly.AnomalyCriticalExpired;
import com.jalretia.lib.license.anomaly.AnomalyWarningExpire;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.notifications.WarningOlder;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.util.Calendar;
import java.util.Collection;

import org.openzal.zal.lib.Clock;

/**
 * A license bought for a period: its paid modules work from the start date to the end date.
 */
public class PurchasedLicense extends UploadedLicense
{
  protected final Calendar mEndDate;

  public PurchasedLicense(
      boolean isPaid,
      GlobalAccountCount globalAccountCount,
      CountTeamChatEnabledUsers countTeamChatEnabledUsers,
      String orderId,
      Calendar startDate,
      Calendar endDate,
      String company,
      String reseller,
      String customer,
      String storeEmail,
      String paymentEmail,
      Clock clock,
      Collection<LicenseModule> modules,
      String licenseText,
      RawLicense rawLicense
  )
  {
    super(isPaid, globalAccountCount, countTeamChatEnabledUsers, orderId, startDate, company, reseller,
          customer, storeEmail, paymentEmail, clock, modules, licenseText, rawLicense);
    mEndDate = endDate;
  }

  @Override
  public String getLicenseTypeName()
  {
    return "Purchased";
  }

  /**
   * Calendar.after is strict, so the license still holds at exactly its end date.
   */
  public boolean isExpired()
  {
    return mClock.getCurrentTime().after(mEndDate);
  }

  @Override
  public boolean isModuleLicensed(String moduleName)
  {
    LicenseModule module = getModule(moduleName);
    if (module.isFreeModule())
    {
      return true;
    }
    if (!isValid())
    {
      return false;
    }
    // Reached only for a non-free module of a started, unexpired license; chat modules ignore this
    // total and check chat-enabled accounts.
    return module.isAccountCountWithinLimits(mGlobalAccountCount.getTotalAccounts(), this);
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer)
  {
  }

  @Override
  public boolean isModulePresent(String moduleName)
  {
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
    return isStarted() && !isExpired();
  }

  /**
   * Whole days to the end date, truncated and never negative.
   */
  public long getDaysToExpiration()
  {
    // The divisor is one day in milliseconds (86,400,000): with 3.5 days left, 302,400,000 /
    // 86,400,000 truncates to 3, and a past end date gives a negative value that is clamped below.
    long res = (mEndDate.getTimeInMillis() - mClock.getCurrentTime().getTimeInMillis()) / (24 * 3600 * 1000);
    return res < 0 ? 0 : res;
  }

  @Override
  public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber)
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();

    for (String module : new String[] { "ZxBackup", "ZxMobile", "ZxAdmin" })
    {
      LicenseUtils.addUndersizedAnomalyIfNecessary(anomalyList, getModule(module).getLicensedUsers(), globalAccountNumber);
    }

    // These cases exclude each other, so at most one date anomaly is added; not yet started wins
    // even if the end date has also passed.
    if (!isStarted())
    {
      anomalyList.add(new AnomalyNotYetStarted(mStartDate));
    }
    else if (isExpired())
    {
      anomalyList.add(new AnomalyCriticalExpired());
    }
    else if (getDaysToExpiration() < 14)
    {
      anomalyList.add(new AnomalyWarningExpire(getDaysToExpiration()));
    }

    // Checked apart from the dates, so a blacklisted order adds its anomaly even within a valid
    // period.
    if (blacklist.contains(mOrderId))
    {
      anomalyList.add(new AnomalyCriticalBlacklisted());
    }
    return anomalyList;
  }

  @Override
  public boolean isOlderThan(Calendar date)
  {
    // Strict: a license ending at exactly the given date is not older.
    return mEndDate.before(date);
  }

  /**
   * Warns when the other license ends before this one does.
   */
  @Override
  public LicenseNotificationList compareWith(License license)
  {
    LicenseNotificationList result = new LicenseNotificationList();
    // The other license is asked about this one's end date; a perpetual license always answers
    // false, so comparing against one never warns.
    if (license.isOlderThan(mEndDate))
    {
      result.add(new WarningOlder());
    }
    return result;
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject info)
  {
    info.put("dateStart", mStartDate.getTimeInMillis());
    info.put("dateEnd", mEndDate.getTimeInMillis());
    info.put("expired", isExpired());
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject obj)
  {
    obj.put("dateStart", mStartDate.getTimeInMillis());
    obj.put("dateEnd", mEndDate.getTimeInMillis());
  }
}
