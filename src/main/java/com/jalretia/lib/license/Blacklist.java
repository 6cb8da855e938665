/*
 * Keeps a set of blocked license ids and checks the running license against it. The set is seeded
 * at construction from a bundled JSON resource chosen by edition. On start it merges ids saved in
 * configuration, then downloads more ids once a day from each configured URL. After every
 * successful download the whole set is written back to configuration as one space-separated
 * string, the same format loadFromConfig splits. On network edition each scheduled update also
 * raises a critical license notification if the current license's order id is in the set.
 */
package com.jalretia.lib.license;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backport.HttpProxyUtil;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.jalretia.lib.json.JSONArray;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.switches.Service;
import com.jalretia.utils.PackageVendor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

@Singleton
public class Blacklist implements Service
{
  /**
   * Serves as the key both for the list of download URLs from the URL provider and for the saved
   * id string in configuration.
   */
  final private static String sConfigKey = "blacklist";
  /**
   * This is in milliseconds: 45 * 1000 = 45000, so the first download runs 45 seconds after start.
   */
  final private static long sBlacklistInitialDelay = 45 * 1000;
  /**
   * Milliseconds between downloads: 24 * 60 * 60 * 1000 = 86400000, which is one day.
   */
  final private static long sBlacklistPeriod = 24 * 60 * 60 * 1000;

  private final PackageVendor mPackageVendor;
  /**
   * Ids are only ever added during the object's life; nothing in this class removes one.
   */
  private final Set<String> mBlackList;
  private final ActivityManager mActivityManager;
  private final ConfigAccessor mConfigAccessor;
  private final LicenseManager mLicenseManager;
  private final ZENotifier       mZeNotifier;
  private       UrlProvider      mUrlProvider;
  /**
   * Holds the handle of the scheduled update: null until start runs and null again after stop.
   */
  private       ActivityTimer    mUpdateActivity;

  @Inject
  public Blacklist(
      PackageVendor packageVendor,
      ConfigAccessor configAccessor,
      ActivityManager activityManager,
      LicenseManager licenseManager,
      ZENotifier zeNotifier,
      UrlProvider urlProvider
  )
  {
    mConfigAccessor = configAccessor;
    mLicenseManager = licenseManager;
    mZeNotifier = zeNotifier;
    mUrlProvider = urlProvider;
    mUpdateActivity = null;
    mActivityManager = activityManager;
    mPackageVendor = packageVendor;

    if(packageVendor.isNetworkEdition())
      mBlackList = loadFromJsonResource( "blacklistNG.json" );
    else
      mBlackList = loadFromJsonResource( "blacklist-suite.json" );
  }

  private Set<String> loadFromJsonResource( String path )
  {
    try
    {
      // Any exception while reading or parsing the resource is caught below and yields an empty
      // set, so construction does not fail.
      JSONArray array = JSONArray.fromString( IOUtils.toString( getClass().getClassLoader().getResourceAsStream( path ), "UTF-8" ) );
      // Each array element becomes its string form, so a numeric id is kept as its decimal text.
      return array.stream().map( Object::toString ).collect( Collectors.toSet() );
    }
    catch ( Exception ignore )
    {
      return new HashSet<>();
    }
  }

  public boolean contains( String licenseId )
  {
    return mBlackList.contains( licenseId );
  }

  /**
   * Returns the response body as text. The first attempt uses a default client. On any exception,
   * one retry goes through the proxy-configured client for the same request, and an exception from
   * that retry propagates.
   */
  private String sendGetRequest( String url ) throws Exception
  {
    HttpGet method = new HttpGet( url );
    method.setHeader( "Content-Type", "application/json; charset=UTF-8" );

    CloseableHttpClient httpclient = HttpClients.createDefault();
    try
    {
      CloseableHttpResponse response = httpclient.execute( method );
      return ZEUtils.getAnswerFromRequest( response );
    }
    catch ( Exception ex )
    {
      ZELog.core.debug( "sendGetRequest Exception:" + ZEUtils.exceptionToString( ex ) );
      ZELog.core.debug( "sendGetRequest retrying with proxy" );

      httpclient.close();
      httpclient = HttpProxyUtil.configureProxy( method );
      CloseableHttpResponse response = httpclient.execute( method );
      return ZEUtils.getAnswerFromRequest( response );
    }
    finally
    {
      httpclient.close();
    }
  }

  /**
   * Runs from the scheduled activity. URLs are tried in turn and each success adds to the set and
   * saves it. A failure at one URL is swallowed and the loop moves on, so ids from earlier URLs
   * stay added.
   */
  void update()
  {
    for ( String url:mUrlProvider.getMulti( sConfigKey ) )
    {
      try
      {
        String answer = sendGetRequest( url );

        JSONArray blacklistJSON = JSONArray.fromString( answer );

        for ( int n = 0; n < blacklistJSON.length(); n++ )
        {
          // Set semantics drop ids that are already known.
          mBlackList.add( blacklistJSON.getString( n ) );
        }

        saveToConfig();
      }
      catch ( Throwable e )
      {
      }
    }
    // The check runs even when every download failed, using the ids from the resource and
    // configuration.
    if(mPackageVendor.isNetworkEdition()){
      String licenseId = mLicenseManager.getLicense().getOrderId();
      if(contains(licenseId)){
        ZESimpleNotification notification = new ZESimpleNotification(
          NotificationGroup.LICENSE,
          "Your license has been disabled.",
          "Please contact your sales representative.\nYour license id is: " + licenseId,
          SeverityLevel.CRITICAL,
          "",
          Collections.emptySet()
        );
        mZeNotifier.notify( notification );
      }
    }
  }

  /**
   * Joins ids with single spaces in set iteration order; for example, {"a","b"} gives "a b" or "b
   * a". The empty case returns early because trimming the trailing space below would set the
   * length to -1.
   */
  public String toString()
  {
    if ( mBlackList.isEmpty() )
      return "";

    StringBuilder sb = new StringBuilder( 4096 );
    for ( String id : mBlackList )
    {
      sb.append( id ).append( ' ' );
    }
    sb.setLength( sb.length() - 1 );
    return sb.toString();
  }

  /**
   * An empty or absent saved value leaves the set unchanged; otherwise saved ids are added to the
   * current ones rather than replacing them.
   */
  public void loadFromConfig()
  {
    try
    {
      String blacklistString = mConfigAccessor.get( sConfigKey, "" );
      if ( blacklistString.isEmpty() )
      {
        return;
      }
      String[] ids = blacklistString.split( Pattern.quote( " " ) );

      Collections.addAll( mBlackList, ids );
    }
    catch ( Exception ex )
    {
      ZELog.core.debug( ZEUtils.exceptionToString( ex ) );
    }
  }

  private void saveToConfig()
  {
    // Stores the toString form, which loadFromConfig reads back by splitting on spaces.
    mConfigAccessor.set( sConfigKey, toString() );
  }

  public void start() throws ServiceStartException
  {
    // Saved ids are merged before the first download is scheduled.
    loadFromConfig();

    mUpdateActivity = mActivityManager.scheduleActivityAtFixedRate(
        new Runnable()
        {
          public void run()
          {
            update();
          }
        },
        sBlacklistInitialDelay,
        sBlacklistPeriod,
        "Blacklist Scheduled Activity At Fixed Rate"
    );
  }

  public void stop()
  {
    mUpdateActivity.cancel();
    mUpdateActivity = null;
  }
}
