/*
 * Represents a license built from a Zimbra network license, adding a type name, issue date,
 * blacklist and whitelist checker to the purchased-license state passed to the parent. Module
 * checks go through free-module, blacklist, suspension and mobile/backup rules before deferring to
 * the parent. Expiry allows 30 days past the end date, and the user count comes from the best
 * non-free module. Renewal, writing and deletion throw, and anomaly and comparison queries return
 * empty lists.
 */
package com.jalretia.lib.license.licenses.network;

import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.LicenseWriter;
import com.jalretia.lib.license.RawLicense;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.LicenseNotificationList;
import com.jalretia.lib.license.licenses.PurchasedLicense;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.lib.license.whitelist.WhitelistChecker;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;

public class NetworkLicense extends PurchasedLicense {

  private final String mLicenseTypeName;
  private final GregorianCalendar mIssueDate;
  private final Blacklist         mBlacklist;
  private final WhitelistChecker  mWhitelistChecker;

  /**
   * Place name, fiscal code and entity GUID go to the parent as empty strings, and the raw bytes
   * are wrapped in a RawLicense.
   */
  public NetworkLicense(
      String licenseTypeName,
      boolean isPaid,
      GlobalAccountCount globalAccountCount,
      CountTeamChatEnabledUsers countTeamChatEnabledUsers,
      String orderId,
      GregorianCalendar startDate,
      GregorianCalendar endDate,
      GregorianCalendar issueDate,
      String resellerName,
      String customerName,
      String customerEmail,
      Clock clock,
      List<LicenseModule> modules,
      byte[] rawLicenseUtf8,
      Blacklist blacklist,
      WhitelistChecker whitelistChecker
  )
  {
    super(
        isPaid,
        globalAccountCount,
        countTeamChatEnabledUsers,
        orderId,
        startDate, endDate,
        customerName,
        resellerName,
        /* placeName */ "",
        customerEmail,
        /* customerFiscalCode*/ "",
        clock,
        modules,
        /* entityGuid */ "",
        new RawLicense(rawLicenseUtf8)
    );

    mLicenseTypeName = licenseTypeName;
    mIssueDate = issueDate;
    mBlacklist = blacklist;
    mWhitelistChecker = whitelistChecker;
  }

  @Override
  public boolean isModuleLicensed(String moduleName)
  {
    LicenseModule module = getModule( moduleName );

    if( module.isFreeModule() )
    {
      // Free modules are accepted before the blacklist and suspension checks, which otherwise
      // refuse every non-free module.
      return true;
    }
    else if( mBlacklist.contains( mOrderId ) )
    {
      return false;
    }
    else if(mWhitelistChecker.isLicenseSuspended(this))
    {
      return false;
    }
    else if( "ZxMobile".equalsIgnoreCase( moduleName ) || "ZxBackup".equalsIgnoreCase( moduleName ) )
    {
      // Mobile and backup need their own module to admit at least one user and the parent to
      // license ZxAdmin as well, so they stop working when admin is unlicensed.
      return module.getLicensedUsers().areUsersLicensed( 1 )
             && super.isModuleLicensed( "ZxAdmin" );
    }

    return super.isModuleLicensed( moduleName );
  }

  @Override
  public boolean isExpired()
  {
    Calendar  now = mClock.getCurrentTime();
    // Cloning keeps add from pushing the stored end date forward on every call.
    Calendar  end = (Calendar)mEndDate.clone();

    // With an end time at noon, the license counts as expired only once the current time is
    // strictly after noon thirty days later.
    end.add( Calendar.DAY_OF_MONTH, 30 );

    return now.after( end );
  }

  @Override
  public LicensedUsers getLicensedUsers()
  {
    // Only modules accepted by the parent's zero-quantity filter are considered; if none are, the
    // result is NoLicensedUsers.
    FilteredIterator<LicenseModule> moduleIterator = new FilteredIterator<LicenseModule>(mZeroQuantityFilterPredicate, getModules().iterator());
    LicensedUsers bestLicensedUsers = null;

    while(moduleIterator.hasNext())
    {
      LicenseModule module = moduleIterator.next();

      // The first accepted module is taken even if free; after that, a non-free module replaces
      // the current pick whenever it is not worse, so among equals the last one wins.
      if(bestLicensedUsers == null || (!module.getLicensedUsers().isWorse(bestLicensedUsers) && !module.isFreeModule()))
      {
        bestLicensedUsers = module.getLicensedUsers();
      }
    }

    if(bestLicensedUsers == null)
    {
      return new NoLicensedUsers();
    }
    else
    {
      return bestLicensedUsers;
    }
  }

  @Override
  public String getLicenseTypeName()
  {
    // Code comparing the type must use getRawLicenseTypeName, since this value carries the edition
    // suffix.
    return mLicenseTypeName + " - Network Edition";
  }

  public String getRawLicenseTypeName()
  {
    return mLicenseTypeName;
  }
  @Override
  public boolean isPaid()
  {
    String licenseName = getRawLicenseTypeName();

    // Paid status comes from the type name alone, ignoring case: "regular" gives true, and any
    // other type, "perpetual" included, gives false.
    return licenseName.equalsIgnoreCase("regular");
  }

  @Override
  public void postCheckUpdate(JSONObject checkUpdateAnswer) {

  }

  @Override
  public LicenseAnomalyList getAnomalyList(
      Blacklist blacklist, long globalAccountNumber
  )
  {
    // No anomalies are ever reported, whatever the blacklist or account count.
    return new LicenseAnomalyList();
  }

  @Override
  public boolean isOlderThan(Calendar date)
  {
    return false;
  }

  @Override
  public Calendar issueDate()
  {
    // A clone is returned so callers cannot change the stored issue date.
    return (Calendar)mIssueDate.clone();
  }

  @Override
  public LicenseNotificationList compareWith(License newLicense)
  {
    return new LicenseNotificationList();
  }

  @Override
  public String getLicenseText()
  {
    try
    {
      // Decodes the parent's raw license data as UTF-8, the encoding the factory writes.
      return new String( mRawLicense.data, "UTF-8" );
    }
    catch( UnsupportedEncodingException e )
    {
      // Should never happen
      throw new RuntimeException( e );
    }
  }

  @Override
  public void postActivate(LicenseManager licenseManager) {
    try
    {
      // Failures in the whitelist load check are logged at debug level and swallowed, so
      // activation never fails from here.
      mWhitelistChecker.onLicenseLoadCheck(this);
    }
    catch(Exception ex)
    {
      ZELog.core.debug("Exception in license activation: " + ex.getMessage());
      ZELog.core.debug(Utils.exceptionToString(ex));
    }
  }

  @Override
  public License dailyRenewal(LicenseManager licenseManager)
      throws LicenseRenewError {
    // Renewal, writing and deletion all throw UnsupportedOperationException, so callers must not
    // use them on this type.
    throw new UnsupportedOperationException();
  }

  @Override
  public void writeLicense(LicenseWriter licenseWriter) throws IOException {
    throw new UnsupportedOperationException();

  }

  @Override
  public void deleteLicense(LicenseWriter licenseWriter)
      throws UnableToDeleteFileError {
    throw new UnsupportedOperationException();

  }

  @Override
  public boolean isWithinGraceInterval() {
    // Always false; the 30-day allowance is applied in isExpired instead.
    return false;
  }

  public Calendar getStartDate()
  {
    // Unlike issueDate, start and end dates are returned without copying, so a caller that mutates
    // them changes this license, including its expiry check.
    return mStartDate;
  }

  public Calendar getEndDate()
  {
    return mEndDate;
  }
}
