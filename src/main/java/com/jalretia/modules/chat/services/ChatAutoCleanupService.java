/*
 * Runs the chat cleanup as a scheduled cron job while the service is running. start() hands this
 * object to the cron scheduler, and stop() removes it. The scheduler calls run(), which delegates
 * to ChatAutoCleanupProcedure.cleanup(). getId and setId hold the id required by the CronOperation
 * contract.
 */
package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.cleanup.ChatAutoCleanupProcedure;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;

import org.openzal.zal.Provisioning;

@Singleton
public class ChatAutoCleanupService implements Service, CronOperation
{
  private final CronSchedulerService mCronSchedulerService;
  private final ChatAutoCleanupProcedure mChatAutoCleanupProcedure;
  private final ActivityManager mActivityManager;
  private String mId;
  private Provisioning mProvisioning;
  private TeamReportManager mTeamReportManager;
  private RoomStatements mRoomStatements;

  @Inject
  public ChatAutoCleanupService(
    CronSchedulerService cronSchedulerService,
    ChatAutoCleanupProcedure chatAutoCleanupProcedure,
    ActivityManager activityManager,
    Provisioning provisioning,
    TeamReportManager teamReportManager,
    RoomStatements roomStatements
  ) {
    mCronSchedulerService = cronSchedulerService;
    mChatAutoCleanupProcedure = chatAutoCleanupProcedure;
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mTeamReportManager = teamReportManager;
    mRoomStatements = roomStatements;
  }

  @Override
  public void start()
    throws ServiceStartException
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
    return ModuleName.TEAM;
  }

  @Override
  public String getName()
  {
    return "Chat Auto Cleanup Service";
  }

  @Override
  public String getCronString()
  {
    // Five-field cron expression; in standard cron syntax it fires at 02:15 every day.
    return "15 2 * * *";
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
    // Only ChatDbException is caught here. It is logged as a warning with its full text and not
    // rethrown, while any other runtime exception propagates out of run() to its caller.
    try {
      mChatAutoCleanupProcedure.cleanup();
    } catch (ChatDbException e) {
      ZELog.chat.warn(
        "Exception during chat cleanup: "+
        ZEUtils.exceptionToString( e )
      );
    }
  }
}
