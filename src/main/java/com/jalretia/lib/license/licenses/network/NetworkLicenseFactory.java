/*
 * Converts a Zimbra license into a NetworkLicense, or into an EmptyLicense when the source is
 * empty. Each module's user limit is translated by fromZimbraLimit, with core unlimited, backup
 * zeroed unless BackupEnabled is true, and team chat read from an optional item. Dates, customer
 * fields and the paid flag come from the source, and its items are serialised to UTF-8 JSON as the
 * raw license text. The injected collaborators are passed unchanged to each license built.
 */
package com.jalretia.lib.license.licenses.network;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.licenses.EmptyLicense;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.TeamChatLicensedModule;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.lib.license.quantity.LimitedLicensedUsers;
import com.jalretia.lib.license.quantity.NoLicensedUsers;
import com.jalretia.lib.license.quantity.UnlimitedLicensedUsers;
import com.jalretia.lib.license.whitelist.WhitelistChecker;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.utils.GlobalAccountCount;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.lib.Clock;

import static com.zimbra.cs.license.License.Limit.AccountsLimit;
import static com.zimbra.cs.license.License.Limit.MobileSyncAccountsLimit;

public class NetworkLicenseFactory {

  private final Clock mClock;
  private final CountTeamChatEnabledUsers mCountTeamChatEnabledUsers;
  private final Blacklist                  mBlacklist;
  private final GlobalAccountCount mGlobalAccountCount;
  private final WhitelistChecker   mWhitelistChecker;

  @Inject
  public NetworkLicenseFactory(
      Clock clock,
      CountTeamChatEnabledUsers countTeamChatEnabledUsers,
      Blacklist blacklist,
      GlobalAccountCount globalAccountCount,
      WhitelistChecker whitelistChecker
  )
  {
    mClock = clock;
    mCountTeamChatEnabledUsers = countTeamChatEnabledUsers;
    mBlacklist = blacklist;
    mGlobalAccountCount = globalAccountCount;
    mWhitelistChecker = whitelistChecker;
  }

  public License createLicense( com.zimbra.cs.license.License zimbraLicense )
  {
    if (zimbraLicense.isEmpty())
    {
      return new EmptyLicense();
    }

    // Five is only the initial capacity; eight modules are added below.
    List<LicenseModule> moduleList = new ArrayList<LicenseModule>( 5 );

    // Core is unlimited whatever the Zimbra limits say, and it is the only module built with true
    // as the third argument.
    moduleList.add( new LicenseModule(
        ModuleName.CORE.toString(),
        new UnlimitedLicensedUsers(),
        true
    ) );

    // Admin, powerstore, docs and drive all share the Zimbra accounts limit, while mobile uses the
    // mobile-sync limit.
    moduleList.add( new LicenseModule(
        ModuleName.ADMIN.toString(),
        fromZimbraLimit( zimbraLicense.getLimit( AccountsLimit ) ),
        false
    ) );

    moduleList.add( new LicenseModule(
        ModuleName.POWERSTORE.toString(),
        fromZimbraLimit( zimbraLicense.getLimit( AccountsLimit ) ),
        false
    ) );

    boolean hasBackup =
        "true".equalsIgnoreCase( zimbraLicense.getItemValue( "BackupEnabled" ) );

    // Multiplying by zero turns a missing or non-true BackupEnabled into a zero limit, which maps
    // to NoLicensedUsers; when enabled with a limit of 50, backup gets 50 users, and a negative
    // limit stays negative and maps to unlimited.
    moduleList.add( new LicenseModule(
        ModuleName.BACKUP.toString(),
        fromZimbraLimit( zimbraLicense.getLimit( AccountsLimit ) * (hasBackup ? 1 : 0) ),
        false
    ));

    moduleList.add( new LicenseModule(
        ModuleName.MOBILE.toString(),
        fromZimbraLimit( zimbraLicense.getLimit( MobileSyncAccountsLimit ) ),
        false
    ));

    moduleList.add( new LicenseModule(
        ModuleName.DOCS.toString(),
        fromZimbraLimit( zimbraLicense.getLimit( AccountsLimit ) ),
        false
    ));

    moduleList.add( new LicenseModule(
        ModuleName.DRIVE.toString(),
        fromZimbraLimit( zimbraLicense.getLimit( AccountsLimit ) ),
        false
    ));


    String strZTalkLimit = zimbraLicense.getItemValue( "ZTalkAccountsLimit" );
    long numLicensedZTalkUsers = 0;

    // An absent ZTalkAccountsLimit leaves zero, so team chat gets NoLicensedUsers; a non-numeric
    // value makes parseLong throw NumberFormatException out of createLicense.
    if (strZTalkLimit != null)
    {
      numLicensedZTalkUsers = Long.parseLong(strZTalkLimit);
    }

    moduleList.add( new TeamChatLicensedModule(
        ModuleName.TEAM,
        fromZimbraLimit(numLicensedZTalkUsers),
        false,
        mCountTeamChatEnabledUsers,
        new HashMap<>(0)
    ));

    // Each calendar starts in the default time zone and is then set from the source's millisecond
    // timestamps.
    GregorianCalendar startDate = new GregorianCalendar();
    GregorianCalendar endDate   = new GregorianCalendar();
    GregorianCalendar issueDate = new GregorianCalendar();

    startDate.setTimeInMillis( zimbraLicense.getValidFrom() );
    endDate.setTimeInMillis( zimbraLicense.getValidUntil() );
    issueDate.setTimeInMillis( zimbraLicense.getIssuedOn() );

    String orderId  = zimbraLicense.getItemValue( "LicenseId" );
    String customer = zimbraLicense.getItemValue( "IssuedToName" );
    String email    = zimbraLicense.getItemValue( "IssuedToEmail" );
    // Only the reseller is normalised, so a null or empty value becomes an empty string; order id,
    // customer and email are passed on as returned.
    String reseller = StringUtils.defaultIfEmpty(zimbraLicense.getItemValue( "ResellerName" ), "");

    boolean isPaid;

    // Regular and perpetual installs are paid and trial installs are not; any other install type
    // aborts creation with UnsupportedOperationException.
    switch( zimbraLicense.getInstallType() )
    {
      case regular:
      case perpetual:
        isPaid = true;
        break;
      case trial:
      case trialExtended:
        isPaid = false;
        break;
      default:
        throw new UnsupportedOperationException(
            "Unknown license type: " + zimbraLicense.getInstallType().toString()
        );
    }

    // The install type's string form becomes the license type name, which NetworkLicense later
    // tests against "regular" in isPaid.
    return new NetworkLicense(
        zimbraLicense.getInstallType().toString(),
        isPaid,
        mGlobalAccountCount,
        mCountTeamChatEnabledUsers,
        orderId,
        startDate,
        endDate,
        issueDate,
        reseller,
        customer,
        email,
        mClock,
        moduleList,
        dumpLicense( zimbraLicense ),
        mBlacklist,
        mWhitelistChecker
    );
  }

  private byte[] dumpLicense( com.zimbra.cs.license.License zimbraLicense )
  {
    // The items are wrapped in a Container and serialised to JSON, and those UTF-8 bytes become
    // the raw license text that getLicenseText decodes.
    Map<String,String> items = zimbraLicense.getItems();
    Container container = ZEUtils.buildContainer(items);

    try
    {
      return container.toJsonString().getBytes("UTF-8");
    }
    catch( UnsupportedEncodingException e )
    {
      // Should never happen
      throw new RuntimeException(e);
    }
  }

  /**
   * Zero maps to NoLicensedUsers, a positive value to a limit cast to int, and a negative value to
   * unlimited; for example, 100 gives a limit of 100 and -1 gives unlimited.
   */
  private LicensedUsers fromZimbraLimit( long limit )
  {
    if( limit == 0 )
    {
      return new NoLicensedUsers();
    }

    if( limit > 0 )
    {
      return new LimitedLicensedUsers( (int) limit );
    }

    return new UnlimitedLicensedUsers();
  }
}
