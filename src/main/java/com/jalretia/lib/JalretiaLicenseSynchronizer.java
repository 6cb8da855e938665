/*
 * Keeps a trial or empty local license in step with the other configured servers. start schedules
 * run to fire after 15 seconds and then every 30 minutes. Each run asks every other server for its
 * raw license, and copyLicenseFromRemote either activates the remote license or moves the local
 * trial start date forward. The loop stops at the first server that leaves a license which is
 * neither trial nor empty. stop cancels the timer that start stored, so start must come first.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseFactory;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.RawLicense;
import com.jalretia.lib.license.licenses.EmptyLicense;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.TrialLicense;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.utils.PackageVendor;

import java.io.IOException;
import java.time.Duration;

@Singleton
public class JalretiaLicenseSynchronizer implements Service
{

  private final LicenseManager      mLicenseManager;
  private final LicenseFactory      mLicenseFactory;
  private final ZEClientHelper      mClientHelper;
  private final ActivityManager     mActivityManager;
  private final ConfigAccessor      mConfigAccessor;
  private final PackageVendor       mPackageVendor;
  private       ActivityTimer       mTimer;

  @Inject
  public JalretiaLicenseSynchronizer(
    final LicenseManager licenseManager,
    final LicenseFactory licenseFactory,
    final ZEClientHelper clientHelper,
    final ActivityManager activityManager,
    final ConfigAccessor configAccessor,
    final PackageVendor packageVendor )
  {
    mLicenseManager = licenseManager;
    mLicenseFactory = licenseFactory;
    mClientHelper = clientHelper;
    mActivityManager = activityManager;
    mConfigAccessor = configAccessor;
    mPackageVendor = packageVendor;
  }

  public ModuleName getModule()
  {
    return ModuleName.CORE;
  }

  public String getName()
  {
    return "License Synchronization";
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Network editions refuse to start, so no timer is scheduled for them.
    if( mPackageVendor.isNetworkEdition() )
      throw new UnsupportedOperationException();

    // The first run comes 15000 ms after start and then every 1800000 ms; the returned timer is
    // kept so stop can cancel it.
    mTimer = mActivityManager.scheduleActivityAtFixedRate(
      this::run,
      Duration.ofSeconds(15).toMillis(),
      Duration.ofMinutes(30).toMillis(),
      "License Synchronization"
    );
  }

  @Override
  public void stop()
  {
    mTimer.cancel();
    mTimer = null;
  }

  public void run()
  {
    // Each run gets its own log context named after the service; the finally block ends it even
    // when the run fails.
    CurrentZeLogContext.begin().setLoggerName(getName()).freeze();

    try
    {
      License license = mLicenseManager.getLicense();

      // Only trial or empty licenses trigger a sync; any other license makes the run do nothing.
      if( license instanceof TrialLicense || license instanceof EmptyLicense )
      {
        JSONObject       request = new JSONObject();
        request.put("module", "ZxCore");
        request.put("zxlink", true);
        request.put("action", "getRawLicense");

        for( final String server : mConfigAccessor.getServerList() )
        {
          // The server this process currently uses is skipped, so only other servers are asked.
          if( !server.equals(mConfigAccessor.getCurrentServer()) )
          {
            ZELinkStream stream = null;
            try
            {
              stream = mClientHelper.sendRequestTo(request, server);
              copyLicenseFromRemote(stream, license);
              // The license is read again because copyLicenseFromRemote may have activated a new
              // one; if it is still trial or empty the next server is tried, otherwise the loop
              // breaks.
              license = mLicenseManager.getLicense();
              if( license instanceof TrialLicense || license instanceof EmptyLicense )
                continue;
            }
            catch( IOException ex )
            {
              // Only an IOException skips to the next server; JSON, packet and license errors
              // leave the loop and reach the outer catch, which ends this run.
              ZELog.core.debug("Skipping server: " + server);
              ZELog.core.debug("Exception: " + ZEUtils.exceptionToString(ex));
              continue;
            }
            finally
            {
              // The stream is closed on every path, including when sendRequestTo threw and the
              // stream is still null.
              ZEUtils.closeQuietly(stream);
            }
            break;
          }
        }
      }
    }
    catch( Throwable ex )
    {
      // Any failure is only logged at debug level, and the next scheduled run tries again.
      ZELog.core.debug("Exception: " + ZEUtils.exceptionToString(ex));
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  private void copyLicenseFromRemote(final ZELinkStream stream,
                                     final License license)
    throws JSONException, IOException, LicenseError, InvalidPacketError
  {
    // A reply whose "ok" flag is missing or false leaves the local license unchanged.
    final JSONObject info = stream.getJSON();

    if (!info.optBoolean("ok", false)) {
      return;
    }

    final JSONObject response = info.getJSONObject("response");
    final String type = response.getString("type");

    if (type.equals("Purchased") || type.equals("Perpetual") || type.equals("ISP")) {
      // For these three types, the license bytes come in the data stream that follows the JSON
      // header; they are parsed by the factory and activated.
      final ZELinkStream.ZEProtocolDataStream dataStream = stream.nextDataStream();
      final byte[] rawLicense = dataStream.getContent();
      try {
        mLicenseManager.activateNewLicense(
          mLicenseFactory.createLicense(new RawLicense(rawLicense))
        );
      } catch (final LicenseError ex) {
        ZELog.core.err("Unable to load license");
        throw ex;
      }
      return;
    }

    // When this vendor check is true, the trial start date is never updated.
    if (mPackageVendor.isZimbraSuitePlus()) {
      return;
    }

    TrialLicense trialLicense = (TrialLicense) license;
    if (type.equals("Trial") && response.has("startDate")) {
      final long startDate = response.optLong("startDate");
      // The trial start moves only forward: a remote startDate of 2000 ms against a local 1000 ms
      // is applied, while an equal or earlier one is ignored.
      if (startDate > trialLicense.getStartDate().getTimeInMillis()) {
        mLicenseManager.updateTrialLicense(startDate);
      }
    }
  }
}
