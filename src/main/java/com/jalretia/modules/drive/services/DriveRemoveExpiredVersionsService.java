/*
 * Once a day, visits every local account and removes expired drive file versions for it. start
 * schedules the task on the activity manager at a fixed rate, using one day as both the first
 * delay and the period, and stop cancels it. A drive error on one account is logged and the visit
 * continues with the next account.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.LocalDriveAccessor;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveStatements;

import java.time.Duration;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;

public class DriveRemoveExpiredVersionsService
  implements Service
{
  private final ActivityManager mActivityManager;
  private final AttributeList mMAttributeList;
  private final AccountConfig mMAccountConfig;
  private final DriveStatements mMDriveStatements;
  private final LocalDriveAccessor mLocalDriveAccessor;
  private final Provisioning mProvisioning;
  private final DriveUserFactory mDriveUserFactory;

  private ActivityTimer         mActivity;
  /**
   * One day in milliseconds, 86,400,000. It serves as both the first delay and the period, so no
   * run happens right after start.
   */
  private final long INTERVAL = Duration.ofDays( 1 ).toMillis();

  private final Runnable removeExpiredVersions = new Runnable()
  {
    @Override
    public void run()
    {
      ZELog.drive.info( "Starting expired versions removal..." );

      mProvisioning.visitAllLocalAccounts( new SimpleVisitor<Account>()
      {
        @Override
        public void visit( final Account entry )
        {
          try
          {
            // Each account is turned into a drive user before its expired versions are removed.
            mLocalDriveAccessor.removeExpiredVersions( mDriveUserFactory.createFromZimbraAccount( entry ) );
          }
          catch( final DriveError e )
          {
            ZELog.drive.err( "Error while removing expired versions for account " + entry.getId() );
            ZELog.drive.err( ZEUtils.exceptionToString( e ) );
          }
        }
      } );
    }
  };

  @Inject
  public DriveRemoveExpiredVersionsService(
    ActivityManager activityManager,
    AttributeList attributeList,
    AccountConfig accountConfig,
    DriveStatements driveStatements,
    LocalDriveAccessor localDriveAccessor,
    DriveUserFactory driveUserFactory,
    Provisioning provisioning )
  {
    mActivityManager = activityManager;
    mMAttributeList = attributeList;
    mMAccountConfig = accountConfig;
    mMDriveStatements = driveStatements;
    mLocalDriveAccessor = localDriveAccessor;
    mProvisioning = provisioning;
    mDriveUserFactory = driveUserFactory;
    mActivity = null;
  }

  @Override
  public void start()
    throws ServiceStartException
  {
    // The returned timer is kept so that stop can cancel it.
    mActivity = mActivityManager.scheduleActivityAtFixedRate(
      removeExpiredVersions,
      INTERVAL,
      INTERVAL,
      "Remove Expired Versions Service"
    );
  }

  @Override
  public void stop()
  {
    mActivity.cancel();
  }
}
