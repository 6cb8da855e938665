/*
 * Runs LicenseManager.licenseChecks(true) as a CORE-module cron operation on the schedule string
 * given to the constructor.
 */
package com.jalretia.lib.license;

import com.jalretia.lib.CronOperation;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

public class ZELicenseCronCheck
    implements CronOperation
{

  private final LicenseManager mLicenseManager;
  private final String mCronString;
  /**
   * Null until setId is called.
   */
  private       String mId = null;

  public ZELicenseCronCheck( LicenseManager licenseManager, String cronString )
  {
    mLicenseManager = licenseManager;
    mCronString = cronString;
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.CORE;
  }

  @Override
  public String getName()
  {
    return "LicenseCheck";
  }

  @Override
  public String getCronString()
  {
    return mCronString;
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId( String id )
  {
    mId = id;
  }

  @Override
  public void run()
  {
    // Any Throwable from the check is logged as a warning and not rethrown, so the failure does
    // not leave run.
    try
    {
      mLicenseManager.licenseChecks( true );
    }
    catch( Throwable ex )
    {
      ZELog.core.warn( "Unable to send license notification: " + ZEUtils.exceptionToString( ex ) );
    }
  }

}
