/*
 * Runs daily through the cron scheduler and deletes drive tombstones older than a configured age.
 * start registers or updates the operation with the scheduler and stop removes it. The scheduler
 * assigns an id through setId and reads it back through getId.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.server.DriveStatements;

import org.openzal.zal.lib.Clock;

@Singleton
public class DrivePurgeTombstones implements Service, CronOperation
{
  private final CronSchedulerService mCronSchedulerService;
  private final DriveStatements      mDriveStatements;
  private final ConfigAccessor       mConfigAccessor;
  private final Clock                mClock;
  private       String               mScheduleId;

  @Inject
  public DrivePurgeTombstones(
    CronSchedulerService cronSchedulerService,
    DriveStatements driveStatements,
    ConfigAccessor configAccessor,
    Clock clock
  )
  {
    mCronSchedulerService = cronSchedulerService;
    mDriveStatements = driveStatements;
    mConfigAccessor = configAccessor;
    mClock = clock;
    mScheduleId = null;
  }

  @Override
  public void start()
    throws ServiceStartException
  {
    mCronSchedulerService.updateCronOperation( this );
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation( this );
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.DRIVE;
  }

  @Override
  public String getName()
  {
    return "Drive Purge Tombstones";
  }

  @Override
  public String getCronString()
  {
    // Five-field cron syntax: minute 0 of hour 4, every day.
    return "0 4 * * *";
  }

  @Override
  public String getId()
  {
    return mScheduleId;
  }

  @Override
  public void setId( String id )
  {
    mScheduleId = id;
  }

  @Override
  public void run()
  {
    try
    {
      // Maximum tombstone age in milliseconds, read from config with a built-in default. A
      // non-numeric value throws and is logged below.
      long retention = Long.parseLong(  mConfigAccessor.get( "tombstone_max_age_ms", "8035200000" ) );
      // A zero or negative age turns the purge off.
      if ( retention > 0 )
      {
        // The cutoff is now minus the age; for example, now 10,000 and age 3,000 give 7,000.
        final long timestamp = mClock.now() - retention;
        mDriveStatements.deleteExpiredTombstones( timestamp );
      }
    }
    catch( Exception exception )
    {
      // Errors are logged so that the scheduled run ends without throwing.
      ZELog.drive.err( ZEUtils.exceptionToString( exception ) );
    }
  }
}
