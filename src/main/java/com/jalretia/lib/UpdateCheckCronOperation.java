/*
 * Scheduled job that runs an update check and then asks the notifier to check and report updates.
 * start registers it with the cron scheduler and stop removes it. The schedule is drawn at random
 * once, in the constructor, so an instance runs every day at one fixed time.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.core.services.FirstCheckUpdateNotifier;

import java.util.Random;

@Singleton
public class UpdateCheckCronOperation implements CronOperation, Service {

  private final DoCheckUpdateCommand         mDoCheckUpdateCommand;
  private final FirstCheckUpdateNotifier     mCheckUpdateNotifier;
  private final CronSchedulerService         mCronSchedulerService;
  private       String                       mId              = null;
  private       String                       mCronString;

  @Inject
  public UpdateCheckCronOperation(final DoCheckUpdateCommand doCheckUpdateCommand,
    final FirstCheckUpdateNotifier checkUpdateNotifier, final CronSchedulerService cronSchedulerService){
    mDoCheckUpdateCommand = doCheckUpdateCommand;
    mCheckUpdateNotifier = checkUpdateNotifier;
    mCronSchedulerService = cronSchedulerService;
    final Random random = new Random();
    //Minute from 0 to 59
    final int minute = random.nextInt(60);
    //Hour from 3 to 6
    final int hour = random.nextInt(4) + 3;
    // Standard five-field cron expression. For example, minute 17 and hour 4 give "17 4 * * *",
    // which runs daily at 04:17, so runs always fall between 03:00 and 06:59.
    this.mCronString = String.valueOf(minute)+" "+String.valueOf(hour)+" * * *";
  }

  @Override
  public ModuleName getModule() {
    return ModuleName.CORE;
  }

  @Override
  public String getName() {
    return "UpdateCheck";
  }

  @Override
  public String getCronString() {
    return mCronString;
  }

  @Override
  public String getId() {
    return mId;
  }

  @Override
  public void setId(final String id) {
    mId = id;
  }

  @Override
  public void run() {
    try {
      // A failed check is swallowed so that the notifier below still runs.
      mDoCheckUpdateCommand.execute();
    } catch (UnableToCheckUpdatesError ignored) {
    }
    mCheckUpdateNotifier.checkAndNotifyUpdates();
  }

  @Override
  public void start() throws Service.ServiceStartException {
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop() {
    mCronSchedulerService.removeCronOperation(this);
  }
}
