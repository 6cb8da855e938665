/*
 * Represents an uploaded perpetual license whose validity rests on the running server's major
 * version instead of an expiry date. The constructor hands everything but the version to
 * UploadedLicense and keeps the version, which checkZimbraVersion compares with the current one;
 * isValid and the paid-module branch of isModuleLicensed both depend on that check. Anomalies come
 * from undersized user counts on three fixed modules plus a blacklisted order ID, and the JSON
 * dump reports the license as never expired.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseUtils;
import com.jalretia.lib.license.RawLicense;
import com.jalretia.lib.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Collection;

import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Version;
import org.openzal.zal.lib.ZimbraVersion;

public class LegacyPerpetualLicense extends UploadedLicense
{
  /**
   * Version the license was issued for; only its major version is ever checked, against the
   * running server.
   */
  private final ZimbraVersion mZimbraVersion;

  public LegacyPerpetualLicense(
      boolean isPaid,
      GlobalAccountCount globalAccountCount,
      CountTeamChatEnabledUsers chatEnabledUsers,
      String orderId,
      Calendar startDate,
      String company,
      String reseller,
      String customerEmail,
      String storeEmail,
      String paymentEmail,
      ZimbraVersion zimbraVersion,
      Clock clock,
      Collection<LicenseModule> modules,
      String rawXML,
      RawLicense rawLicense
  ) throws InvalidParameterException
  {
    super(
        isPaid,
        globalAccountCount,
        chatEnabledUsers,
        orderId,
        startDate,
        company,
        reseller,
        customerEmail,
        storeEmail,
        paymentEmail,
        clock,
        modules,
        rawXML,
        rawLicense
    );

    mZimbraVersion = zimbraVersion;
  }


  @Override
  public String getLicenseTypeName()
  {
    return "Perpetual";
  }

  @Override
  public boolean isModuleLicensed(String key)
  {
    LicenseModule module = getModule(key);

    // Free modules skip the version check and stay usable on any server version; a paid module on
    // a mismatched version is refused before any account counting happens.
    if (!module.isFreeModule())
    {
      if (!checkZimbraVersion())
      {
        return false;
      }
    }

    // Passes the total of all accounts; the module decides how to use it, and
    // LimitedLicensedModule ignores it in favour of its own per-module count.
    return module.isAccountCountWithinLimits(mGlobalAccountCount.getTotalAccounts(), this);
  }

  @Override
  public void postCheckUpdate(JSONObject response)
  {

  }

  public boolean checkZimbraVersion()
  {
    Version currentVersion = ZimbraVersion.current;
    return mZimbraVersion.is(currentVersion.getMajor());
  }

  @Override
  public boolean isModulePresent(String key)
  {
    LicenseModule module = getModule(key);
    if (module.isFreeModule()) {
      return true;
    }

    // A paid module is present unless its users are the NoLicensedUsers kind; no account count is
    // compared here.
    return !(module.getLicensedUsers() instanceof NoLicensedUsers);
  }

  @Override
  public boolean isValid()
  {
    // No date is checked, so this license never becomes invalid over time, only through a version
    // change.
    return checkZimbraVersion();
  }

  @Override
  public Calendar issueDate()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicenseAnomalyList getAnomalyList(
      Blacklist blacklist,
      long globalAccountNumber
  )
  {
    LicenseAnomalyList anomalyList = new LicenseAnomalyList();

    String[] modulesToCheck = {
        "ZxBackup",
        "ZxMobile",
        "ZxAdmin"
    };

    for (String key : modulesToCheck)
    {
      LicenseModule module = getModule(key);
      LicenseUtils.addUndersizedAnomalyIfNecessary(
          anomalyList,
          module.getLicensedUsers(),
          globalAccountNumber
      );
    }

    // A blacklisted order ID adds a critical anomaly on top of any undersized ones found above.
    if (blacklist.contains(mOrderId))
    {
      anomalyList.add(new AnomalyCriticalBlacklisted());
    }

    return anomalyList;
  }

  @Override
  public boolean isOlderThan(Calendar legacyDate)
  {
    return false;
  }

  @Override
  public LicenseNotificationList compareWith(License licenseDetail)
  {
    LicenseNotificationList notificationList = new LicenseNotificationList();

    return notificationList;
  }

  @Override
  public String getLicenseText()
  {
    return mLicenseText;
  }

  @Override
  public void dumpSpecificLicenseInfoToJSON(JSONObject licenseInfo)
  {
    licenseInfo.put("dateStart", mStartDate.getTimeInMillis());
    licenseInfo.put("zimbraVersion", mZimbraVersion);
    licenseInfo.put("expired", false);
  }

  @Override
  public void dumpDatesToCheckUpdateJSON(JSONObject jsonObject)
  {
    jsonObject.put("dateStart", mStartDate.getTimeInMillis());
  }
}
