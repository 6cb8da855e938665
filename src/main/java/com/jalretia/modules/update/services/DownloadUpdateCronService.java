/*
 * Schedules a nightly update download as a cron operation. start registers this object with the
 * scheduler and stop removes it, while setId and getId only store and return whatever id they are
 * given. When run fires, it checks that the extension can be controlled and that the global config
 * allows downloads. It then hands the download to the activity manager as a Runnable instead of
 * executing it inline, and it silently drops BetaUpdateModeNotEnabled.
 */
package com.jalretia.modules.update.services;

import com.google.inject.Inject;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.BetaUpdateModeNotEnabled;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.update.DownloadUpdate;

import org.openzal.zal.extension.ZalExtensionController;

public class DownloadUpdateCronService implements Service, CronOperation
{
  private final DownloadUpdate         mDownloadUpdate;
  private final ZalExtensionController mZalExtensionController;
  private final ActivityManager        mActivityManager;

  private final CronSchedulerService mCronSchedulerService;

  private final GlobalConfig        mGlobalConfig;
  /**
   * Null until setId is called, so getId returns null before then.
   */
  private       String              mId;

  @Inject
  public DownloadUpdateCronService(
    DownloadUpdate downloadUpdate,
    ZalExtensionController zalExtensionController,
    ActivityManager activityManager,
    CronSchedulerService cronSchedulerService,
    ConfigProvider configProvider
  )
  {
    mDownloadUpdate = downloadUpdate;
    mZalExtensionController = zalExtensionController;
    mActivityManager = activityManager;
    mCronSchedulerService = cronSchedulerService;
    mGlobalConfig = configProvider.getGlobalConfig();
    mId = null;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation(this);
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.CORE;
  }

  @Override
  public String getName()
  {
    return "DownloadUpdate";
  }

  @Override
  public String getCronString()
  {
    //At 02:00
    return "0 2 * * *";
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId(String id)
  {
    mId = id;
  }

  @Override
  public void run()
  {
    // Both conditions must hold; if either is false this run does nothing and waits for the next
    // trigger.
    if (mZalExtensionController.canControlExtension() && mGlobalConfig.canDownloadUpdates()) {
      mActivityManager.addActivity(
        new Runnable()
        {
          @Override
          public void run()
          {
            try {
              mDownloadUpdate.exec();
            }
            catch (BetaUpdateModeNotEnabled betaUpdateModeNotEnabled) { }
          }
        }
      );
    }
  }
}
