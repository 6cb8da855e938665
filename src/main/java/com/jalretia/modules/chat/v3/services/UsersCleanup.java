/*
 * Runs the Team users cleanup procedure as a scheduled cron operation. start registers it with the
 * scheduler and stop removes it. The id is stored through setId and read back through getId. Each
 * run opens its own log context around the cleanup.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.ModuleName;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.v3.server.procedures.UsersCleanupProcedure;

@Singleton
public class UsersCleanup implements Service, CronOperation {

  private final UsersCleanupProcedure mUsersCleanupProcedure;
  private final CronSchedulerService  mCronSchedulerService;
  /**
   * Null until setId is called.
   */
  private       String                mId;

  @Inject
  public UsersCleanup(final UsersCleanupProcedure usersCleanupProcedure,
    final CronSchedulerService cronSchedulerService) {
    mUsersCleanupProcedure = usersCleanupProcedure;
    mCronSchedulerService = cronSchedulerService;
  }

  @Override
  public void start() throws ServiceStartException {
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop() {
    mCronSchedulerService.removeCronOperation(this);
  }

  @Override
  public ModuleName getModule() {
    return ModuleName.TEAM;
  }

  @Override
  public String getName() {
    return "ChatUsersCleanupService";
  }

  @Override
  public String getCronString() {
    // Five cron fields, meaning minute 00 and hour 2 on every day, so the cleanup runs once a day
    // at 02:00.
    return "00 2 * * *";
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
    // A fresh context is frozen for each run. The finally block ends it even when the cleanup
    // throws, and the exception still propagates.
    CurrentZeLogContext.begin()
      .setOperationModuleName(ModuleName.TEAM.getCommercialName())
      .freeze();
    try {
      ZELog.chat.info("Performing users cleanup...");
      mUsersCleanupProcedure.executeCleanup();
    } finally {
      CurrentZeLogContext.end();
    }
  }
}
