package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.DriveOperationExecutor;

/**
 * Watches the pool that runs drive requests. When every thread of the pool is still busy at two
 * checks in a row, the operations running are logged and the pool is emptied and built again, so
 * that requests stuck on a thread do not hold the whole drive.
 */
@Singleton
public class DriveThreadsCleanerService implements Service
{
  private static final long sCHECK_EVERY_MS = 60 * 1000;

  private final DriveOperationExecutor mDriveOperationExecutor;
  private final ActivityManager        mActivityManager;
  private       ActivityTimer          mTimer;
  private       boolean                mFullAtLastCheck;

  @Inject
  public DriveThreadsCleanerService(
    DriveOperationExecutor driveOperationExecutor,
    ActivityManager activityManager
  )
  {
    mDriveOperationExecutor = driveOperationExecutor;
    mActivityManager = activityManager;
    mFullAtLastCheck = false;
  }

  @Override
  public void start()
  {
    mFullAtLastCheck = false;
    mTimer = mActivityManager.scheduleActivityAtFixedRate(
      new Runnable()
      {
        @Override
        public void run()
        {
          check();
        }
      },
      sCHECK_EVERY_MS,
      sCHECK_EVERY_MS,
      "Drive Threads Cleaner Scheduled Activity At Fixed Rate"
    );
  }

  @Override
  public void stop()
  {
    if (mTimer != null)
    {
      mTimer.cancel();
      mTimer = null;
    }
  }

  synchronized void check()
  {
    boolean full = mDriveOperationExecutor.isThreadPoolFull();
    if (full && mFullAtLastCheck)
    {
      ZELog.drive.warn("[DriveThreadsCleanerService]: every drive thread is busy, operations: "
                         + mDriveOperationExecutor.getRunningOperations());
      mDriveOperationExecutor.shutdownThreadsAndClearQueue();
      full = false;
    }
    mFullAtLastCheck = full;
  }
}
