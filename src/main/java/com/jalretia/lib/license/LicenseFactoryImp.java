/*
 * Turns raw license bytes into License objects. The raw data is text whose first line is a
 * signature and whose remainder is JSON. After a validator checks the raw data, the JSON is parsed
 * into a module list plus dates and contact fields, and the isp value and license_type pick the
 * concrete license class. ISP licenses may then be renewed from separate raw renewal data whose
 * order id and server id must match. The isTesting flag only skips that server id check.
 */
package com.jalretia.lib.license;

import com.google.inject.Provider;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.InvalidLicenseError;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.Error.UnableToCreateLicenseError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.licenses.ISPLicense;
import com.jalretia.lib.license.licenses.ISPLicenseRenewer;
import com.jalretia.lib.license.licenses.LegacyISPLicense;
import com.jalretia.lib.license.licenses.LegacyPerpetualLicense;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.LimitedLicensedModule;
import com.jalretia.lib.license.licenses.PurchasedLicense;
import com.jalretia.lib.license.licenses.TeamChatLicensedModule;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.lib.license.quantity.LimitedLicensedUsers;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.lib.license.quantity.UnlimitedLicensedUsers;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.utils.GlobalAccountCount;
import com.jalretia.utils.PackageVendor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraVersion;

public class LicenseFactoryImp implements LicenseFactory
{
  private final Blacklist                     mBlackList;
  private final ConfigAccessor                mConfigAccessor;
  private final GlobalAccountCount            mAccountCount;
  private final Provider<ISPLicenseRenewer>   mIspLicenseRenewer;
  private final Clock                         mClock;
  private final PackageVendor                 mPackageVendor;
  private final CountTeamChatEnabledUsers     mCountTeamChatEnabledUsers;
  private final GlobalConfig                  globalConfig;
  /**
   * Read only by renewISPLicense, to skip the server id comparison.
   */
  private boolean mIsTesting = false;

  @Inject
  public LicenseFactoryImp(
      Blacklist blackList,
      ConfigAccessor configAccessor,
      GlobalAccountCount accountCount,
      Provider<ISPLicenseRenewer> ispLicenseRenewer,
      Clock clock,
      PackageVendor packageVendor,
      CountTeamChatEnabledUsers countTeamChatEnabledUsers,
      GlobalConfig globalConfig
  )
  {
    mBlackList = blackList;
    mConfigAccessor = configAccessor;
    mAccountCount = accountCount;
    mIspLicenseRenewer = ispLicenseRenewer;
    mClock = clock;
    mPackageVendor = packageVendor;
    mCountTeamChatEnabledUsers = countTeamChatEnabledUsers;
    this.globalConfig = globalConfig;
  }

  public void setIsTesting( boolean isTesting )
  {
    mIsTesting = isTesting;
  }

  /**
   * Decodes as ISO-8859-1 so each byte maps to one char, then returns everything after the first
   * newline; for example, "SIG\n{...}" gives "{...}". With no newline, indexOf is -1 and the whole
   * text is returned.
   */
  public String extractJsonLicense( byte[] array ) throws UnsupportedEncodingException
  {
    String rawLicense = new String( array, "ISO-8859-1" );
    int    separatorIdx = rawLicense.indexOf( '\n' );

    return rawLicense.substring( separatorIdx + 1 );
  }

  /**
   * Returns the text before the first newline. With no newline, substring(0, -1) throws, and
   * createLicense wraps that as a creation error.
   */
  private String extractSignature( byte[] array ) throws UnsupportedEncodingException
  {
    String rawLicense = new String( array, "ISO-8859-1" );
    int    separatorIdx = rawLicense.indexOf( '\n' );

    return rawLicense.substring( 0, separatorIdx );
  }

  public License createLicense( RawLicense rawLicense ) throws LicenseError
  {
    return this.createLicense( rawLicense, new RawRenewLicense() );
  }


  public License createLicense( RawLicense rawLicense, RawRenewLicense rawRenewLicense ) throws LicenseError {

    // Network edition never builds licenses here. The unchecked exception is thrown before the
    // try, so it is not wrapped in a LicenseError.
    if(mPackageVendor.isNetworkEdition())
      throw new UnsupportedOperationException();

    try
    {
      LicenseValidator validator = new LicenseValidator( mBlackList, mPackageVendor );
      // Validation runs before any parsing; a LicenseError it throws is rethrown unchanged by the
      // first catch.
      validator.validate( rawLicense );

      String        licenseText = extractJsonLicense( rawLicense.data );
      String        signature = extractSignature( rawLicense.data );
      JSONObject    json        = JSONObject.fromString( licenseText );

      ZELog.core.debug( "license json: " + json.toString() );
      License license = createLicense( json, licenseText, signature, rawLicense, rawRenewLicense );

      return license;
    }
    catch ( LicenseError e )
    {
      throw e;
    } catch ( Exception e )
    {
      // Any other exception becomes UnableToCreateLicenseError, with the original kept as its
      // cause.
      LicenseError newEx = new UnableToCreateLicenseError();
      newEx.initCause(e);
      throw newEx;
    }
  }

  /**
   * isp selects the family: 1 means legacy ISP, 2 means ISP, and any other value or an absent key
   * means a regular license. Among regular licenses, license_type P picks a perpetual kind and any
   * other value a purchased one. Required keys are datestart and modules, plus maintenance_end for
   * perpetual revision 2 or higher. A JSONException from a missing key becomes
   * InvalidLicenseError("Format").
   */
  private License createLicense( JSONObject jsonLicense, String licenseText, String signature, RawLicense rawLicense, RawRenewLicense rawRenewLicense ) throws LicenseError
  {
    String orderId   = jsonLicense.optString( "order_id", "0" );
    boolean isLegacyIsp = jsonLicense.optInt( "isp", 0 ) == 1;
    boolean isIsp = jsonLicense.optInt( "isp", 0 ) == 2;
    try
    {
      Calendar            startDate     = new GregorianCalendar();
      Calendar            endDate       = new GregorianCalendar();
      startDate.setTimeInMillis( jsonLicense.getLong( "datestart" ) );
      // A missing dateend gives epoch 0 as the end date.
      endDate.setTimeInMillis( jsonLicense.optLong( "dateend", 0 ) );

      String company       = jsonLicense.optString( "company", "" );
      String reseller      = jsonLicense.optString( "reseller", "0" );
      String customer      = jsonLicense.optString( "customer", "" );
      String storeEmail    = jsonLicense.optString( "store_email", "" );
      String paymentEmail  = jsonLicense.optString( "payment_email", "" );
      boolean    isPaid        = jsonLicense.optBoolean( "paid", false );
      // Only the exact string "1" marks a reseller; the default "0" does not.
      boolean    isReseller    = reseller.equals( "1" );

      if ( isReseller == false )
      {
        // For non-reseller licenses the company name is replaced by the customer name.
        company = customer;
      }

      String subtype = jsonLicense.optString( "license_type" );

      JSONObject          modulesObject = jsonLicense.getJSONObject( "modules" );

      // ZxCore, DOCS and DRIVE are always added with unlimited users, ahead of the modules listed
      // in the JSON.
      List<LicenseModule> modules       = new ArrayList<>( 6 );
      modules.add( new LicenseModule( "ZxCore", new UnlimitedLicensedUsers(), true ) );
      modules.add( new SuiteLicensedModule(ModuleName.DOCS, new UnlimitedLicensedUsers(), false) );

      modules.add( new SuiteLicensedModule(ModuleName.DRIVE, new UnlimitedLicensedUsers(), false) );

      for ( String moduleName: modulesObject.getNames() )
      {
        // A missing or zero quantity means no licensed users; for example, quantity 50 gives
        // LimitedLicensedUsers(50).
        int licensedUsersQuantity = modulesObject.getJSONObject( moduleName ).optInt( "quantity", 0 );

        LicensedUsers licensedUsers;
        if ( licensedUsersQuantity == 0 )
        {
          licensedUsers = new NoLicensedUsers();
        }
        else
        {
          licensedUsers = new LimitedLicensedUsers( licensedUsersQuantity );
        }

        Map<String, Boolean> extraFeatures = new HashMap<>(1);
        // Only ZxChat carries the extra meeting_rooms_features flag, which defaults to false.
        if(moduleName.equals("ZxChat"))
          extraFeatures.put("meeting_rooms_features", modulesObject.getJSONObject(moduleName).optBoolean("meeting_rooms_features", false));

        modules.add( getLicensedModule( moduleName, licensedUsers, extraFeatures ) );
      }

      // A license without a revision key counts as revision 1.
      int        revision     = jsonLicense.optInt( "revision", 1 );

      // For revision 1 or lower, a ZxPowerstore module may be derived from ZxBackup.
      if(revision <= 1)
      {
        copyPowerstoreLicenseFromBackup( modules );
      }

      License license;

      if ( isLegacyIsp == false && isIsp == false )
      {
        if ( "P".equalsIgnoreCase( subtype ) )
        {
          // Revision 2 and above read an explicit maintenance end. Earlier perpetual licenses read
          // zimbra_version instead, which is empty when absent.
          if ( revision >= 2 )
          {
            GregorianCalendar maintenanceEnd = new GregorianCalendar();
            maintenanceEnd.setTimeInMillis( jsonLicense.getLong( "maintenance_end" ) );

            license = new PerpetualLicense( isPaid, mAccountCount, mCountTeamChatEnabledUsers, orderId, startDate, company, reseller, customer, storeEmail, paymentEmail, mClock, modules, licenseText, rawLicense, maintenanceEnd );
          }
          else
          {
            ZimbraVersion zimbraVersion = new ZimbraVersion( jsonLicense.optString( "zimbra_version", "") );
            license = new LegacyPerpetualLicense( isPaid, mAccountCount, mCountTeamChatEnabledUsers, orderId, startDate, company, reseller, customer, storeEmail, paymentEmail, zimbraVersion, mClock, modules, licenseText, rawLicense );
          }
        }
        else
        {
          license = new PurchasedLicense( isPaid, mAccountCount, mCountTeamChatEnabledUsers, orderId, startDate, endDate, company, reseller, customer, storeEmail, paymentEmail, mClock, modules, licenseText, rawLicense );
        }
      }
      else
      if ( isIsp )
      {
        // Takes yesterday from the injected clock, so tests can control this date.
        Calendar yesterday = mClock.getDaysFromNow( -1 );
        ISPLicense ispLicense = new ISPLicense(
            isPaid, mAccountCount, mCountTeamChatEnabledUsers, mIspLicenseRenewer.get(),
            orderId, startDate, endDate, yesterday, yesterday, true,
            company, reseller, customer, storeEmail, paymentEmail, mClock,
            modules, licenseText, signature, rawLicense, new RawRenewLicense(), globalConfig );

        // With renewal data present, renewal is attempted. Any failure is logged as a warning and
        // the unrenewed ISP license is returned, so a bad saved renewal does not stop license
        // creation.
        if ( rawRenewLicense.data.length > 0 )
        {
          License tmpLicense = ispLicense;
          try
          {
            tmpLicense = renewISPLicense( ispLicense, rawRenewLicense );
          } catch ( Throwable ex )
          {
            ZELog.core.warn( "Unable to load saved renewal license: " + ZEUtils.exceptionToString( ex ) );
          }
          license = tmpLicense;
        }
        else
        {
          license = ispLicense;
        }
      }
      else
      {
        license = new LegacyISPLicense( isPaid, mAccountCount, mCountTeamChatEnabledUsers, orderId, startDate, endDate, company, reseller, customer, storeEmail, paymentEmail, mClock, modules, licenseText, rawLicense );
      }

      return license;
    }

    catch ( JSONException e )
    {
      LicenseError ex = new InvalidLicenseError( "Format" );
      ex.initCause( e );
      throw ex;
    }
  }

  /**
   * Maps the three known JSON module names to ModuleName-based classes that are given a user
   * counter (team chat users or the global account count). Any other name keeps its JSON name as a
   * plain LicenseModule.
   */
  private LicenseModule getLicensedModule(
      String moduleName,
      LicensedUsers licensedUsers,
      Map<String, Boolean> extraFeatures
  )
  {
    switch ( moduleName )
    {
      case "ZxChat":
        return new TeamChatLicensedModule( ModuleName.TEAM, licensedUsers, false, mCountTeamChatEnabledUsers, extraFeatures );

      case "ZxMobile":
        return new LimitedLicensedModule( ModuleName.MOBILE, licensedUsers, false, mAccountCount );

      case "ZxBackup":
        return new LimitedLicensedModule( ModuleName.BACKUP, licensedUsers, false, mAccountCount );

      default:
        return new LicenseModule( moduleName, licensedUsers, false );
    }
  }



  /**
   * Leaves the list unchanged if ZxPowerstore is already present or ZxBackup is absent. Otherwise
   * it appends ZxPowerstore sharing the backup module's licensed users; for example, ZxBackup with
   * quantity 100 yields ZxPowerstore with the same 100.
   */
  private void copyPowerstoreLicenseFromBackup( List<LicenseModule> modules )
  {
    LicenseModule backupModule = null;
    for ( LicenseModule licenseModule : modules )
    {
      if ( licenseModule.getModuleName().equals( "ZxPowerstore" ) )
        return;

      if ( licenseModule.getModuleName().equals( "ZxBackup" ) )
        backupModule = licenseModule;
    }

    if ( backupModule != null )
    {
      LicenseModule powerstoreModule = new LicenseModule( "ZxPowerstore", backupModule.getLicensedUsers(), false );
      modules.add( powerstoreModule );
    }
  }

  /**
   * Validates the renewal bytes, then takes start_date and valid_until as the new period, with
   * temporary defaulting to false. It returns whatever oldLicense.renew produces.
   */
  public ISPLicense renewISPLicense( ISPLicense oldLicense, RawRenewLicense rawRenewLicense ) throws JSONException, LicenseError
  {
    try
    {
      LicenseValidator validator = new LicenseValidator( mBlackList, mPackageVendor );
      validator.validate( rawRenewLicense );
      String     jsonStr = extractJsonLicense( rawRenewLicense.data );
      JSONObject obj     = JSONObject.fromString( jsonStr );

      // order_id is read as a long and compared as decimal text, so 1234 matches "1234" but not
      // "01234".
      if ( !String.valueOf( obj.getLong( "order_id" ) ).equals( oldLicense.getOrderId() ) )
      {
        throw new InvalidLicenseError( "order_id" );
      }
      // Outside testing, the renewal must name this server in localServerId.
      if ( !mIsTesting && !obj.getString( "localServerId" ).equals( mConfigAccessor.getCurrentServerId() ) )
      {
        throw new InvalidLicenseError( "server_id" );
      }
      Calendar renewStartDate = new GregorianCalendar();
      renewStartDate.setTimeInMillis( obj.getLong( "start_date" ) );
      Calendar renewEndDate = new GregorianCalendar();
      renewEndDate.setTimeInMillis( obj.getLong( "valid_until" ) );

      boolean temporaryRenew = obj.optBoolean( "temporary", false );

      ISPLicense newISPLicense = oldLicense.renew( renewStartDate, renewEndDate, temporaryRenew, rawRenewLicense );

      return newISPLicense;
    }
    catch ( LicenseError ex )
    {
      throw ex;
    }
    catch ( Exception ex )
    {
      // Any other exception is wrapped as a LicenseError around UnknownException, keeping the
      // original as its cause.
      LicenseError newEx = new LicenseError( new UnknownException() );
      newEx.initCause(ex);
      throw newEx;
    }
  }
}
