/*
 * Runs the admin module's daily job: it records quota usage for all accounts and, on the master
 * server, queues the previous month's report. start hands this object to the cron scheduler and
 * stop removes it again, and the scheduler then calls run on the schedule from getCronString. run
 * does nothing while the module's aggregate switch is off. computeQuotaUsage gathers per-user
 * usage from every server and appends it to a file keyed by the current day. Any failure there
 * becomes an ERROR notification in the ADMIN group instead of an exception.
 */
package com.jalretia.modules.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backport.AccountData;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.admin.UserQuotaUsage;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.operations.ZxDoMonthlyReportOperation;
import com.jalretia.modules.admin.quotausage.QUDataSourceFactory;
import com.jalretia.modules.admin.quotausage.QuotaUsageData;
import com.jalretia.modules.admin.quotausage.QuotaUsageDataHandler;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.DateUtils;

import java.util.Date;
import java.util.List;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

@Singleton
public class AdminReportCronService implements CronOperation, Service
{
    /**
     * Scheduler-assigned identifier, null until setId is called.
     */
    private String mId;

    private final MailboxManager mMailboxManager;
    private final Provisioning mProvisioning;
    private final CronSchedulerService mCronSchedulerService;
    private final AdminModuleSwitches mAdminModuleSwitches;
    private final ZxAdminActivityLogger mAdminActivityLogger;
    private final OperationManager mOperationManager;
    private final ConfigAccessor mConfigAccessor;
    private final ZENotifier mZeNotifier;
    private final ZEClientHelper mClientHelper;
    /**
     * Read once from the ConfigProvider at construction, so later changes to the provider are not
     * seen here.
     */
    private final ServerConfig mServerConfig;
    private final ClusterServiceAccessor mClusterServiceAccessor;

    @Inject
    public AdminReportCronService(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      CronSchedulerService cronSchedulerService,
      AdminModuleSwitches adminModuleSwitches,
      ZxAdminActivityLogger adminActivityLogger,
      OperationManager operationManager,
      ConfigAccessor configAccessor,
      ZENotifier zeNotifier,
      ZEClientHelper clientHelper,
      ConfigProvider configProvider,
      ClusterServiceAccessor clusterServiceAccessor)
    {
        mId = null;

        mMailboxManager = mailboxManager;
        mProvisioning = provisioning;
        mCronSchedulerService = cronSchedulerService;
        mAdminModuleSwitches = adminModuleSwitches;
        mAdminActivityLogger = adminActivityLogger;
        mOperationManager = operationManager;
        mConfigAccessor = configAccessor;
        mZeNotifier = zeNotifier;
        mClientHelper = clientHelper;
        mServerConfig = configProvider.getServerConfig();
        mClusterServiceAccessor = clusterServiceAccessor;
    }

    @Override
    public ModuleName getModule() {
        return ModuleName.ADMIN;
    }

    @Override
    public String getName()
    {
        return "ReportCron";
    }

    @Override
    public String getCronString()
    {
        // In standard five-field cron syntax this means minute 0, hour 6, every day, so the job
        // runs daily at 06:00.
        return "0 6 * * *";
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
		try
        {
            // Checked on each run, so switching the module off takes effect from the next run
            // without unscheduling the job.
            if (mAdminModuleSwitches.getModuleSwitch().isOn())
            {
                // Runs on every server where the module is on, before the master-only step below.
                computeQuotaUsage();
                // Only the master server queues the monthly report, so a cluster produces it once
                // rather than once per server.
                if (ZEConfig.isMasterServer(mProvisioning))
                {
                    // The report always targets the month before today. A run on any day in March
                    // therefore queues February's report, and the same month is queued again on
                    // each daily run within that month.
                    Date date = DateUtils.previousMonth(new Date());
                    ZxDoMonthlyReportOperation op = new ZxDoMonthlyReportOperation(
                      mProvisioning,
                      mProvisioning.getZimbraUser(),
                      "Cron",
                      date,
                      false,
                      false,
                      mAdminActivityLogger,
                      mConfigAccessor,
                      mClientHelper,
                      mServerConfig,
                      mClusterServiceAccessor
                    );
                    // The legacy operation is wrapped so the OperationManager can queue it; it
                    // runs asynchronously, after run returns.
                    Operation operation = new LegacyOperationProxy(op);
                    mOperationManager.queueOperation(operation);
                }
            }
		}
		catch (Throwable ex)
		{
			ZELog.admin.warn("Unknown Exception: " + ZEUtils.exceptionToString(ex));
		}
    }

    public void computeQuotaUsage()
    {
        // The same instant is given to the data source factory and used as the key for the
        // appended file, so both refer to one day.
        Date day = new Date();
        QUDataSourceFactory dataSourceFactory = new QUDataSourceFactory(
                QUDataSourceFactory.DataSourceType.PRODUCTION,
                day,
                mProvisioning,
                mServerConfig);

        QuotaUsageDataHandler handler = new QuotaUsageDataHandler(dataSourceFactory, mProvisioning);
        AccountData accountData = new AccountData(
                mProvisioning,
                mMailboxManager,
                mConfigAccessor,
                mClientHelper);

        try {
            // Searches accounts on all servers, not only the local one.
            List<UserQuotaUsage> quotaUsage = accountData.searchAccountsOnAllServers();
            QuotaUsageData qud = handler.computeQuotaUsageData(quotaUsage);
            handler.appendUserQuotaUsageToFile(day, qud);
        }
        catch (Exception e) {
            ZESimpleNotification notification =
                    new ZESimpleNotification(
                            NotificationGroup.ADMIN,
                            "Get Quota Usage Failed",
                            "Could not retrieve quota usage and domain data.\nException:\n" + ZEUtils.exceptionToString(e),
                            SeverityLevel.ERROR,
                            "",
                            new String[0]);

            mZeNotifier.notify(notification);
        }
    }

    @Override
    public void start() throws ServiceStartException
    {
        // updateCronOperation also applies when the operation is already registered, so calling
        // start again re-registers it.
        mCronSchedulerService.updateCronOperation(this);
    }

    @Override
    public void stop()
    {
        mCronSchedulerService.removeCronOperation(this);
    }
}
