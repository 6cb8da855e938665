/*
 * Runs a scheduled job that, while the mobile module switch is on and the module is licensed,
 * loads device tracking details from the last day and passes them to the analytics tracker. start
 * first reads the cron expression for the local server from server config, then hands this
 * operation to the scheduler; stop removes it. mCronString and mId are the only mutable state.
 * mCronString is set by refresh, and mId is set through setId.
 */
package com.jalretia.modules.mobile.services;

import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.analytics.MobileTrackerAnalytics;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;

import java.time.ZonedDateTime;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;

@Singleton
public class MobileTrackingCronService implements CronOperation, Service
{
    private final Provisioning           mProvisioning;
    private final ConfigProvider configProvider;
    private final DeviceDbManager        deviceDbManager;
    private final MobileTrackerAnalytics mobileTrackerAnalytics;
    /**
     * Null until setId is called; getId returns the last value set.
     */
    private       String                 mId                          = null;
    private final CronSchedulerService   mCronSchedulerService;
    private final LicenseManager         mLicenseManager;
    private final MobileModuleSwitches   mobileModuleSwitches;
    /**
     * Null until refresh runs, so getCronString returns null on an instance that was never started
     * or refreshed.
     */
    private       String                 mCronString;

    @Inject
    public MobileTrackingCronService(
            Provisioning provisioning,
            CronSchedulerService cronSchedulerService,
            MobileModuleSwitches mobileModuleSwitches,
            LicenseManager licenseManager,
            ConfigProvider configProvider,
            DeviceDbManager deviceDbManager,
            MobileTrackerAnalytics mMobileTrackerAnalytics
    )
    {
        mCronSchedulerService = cronSchedulerService;
        mProvisioning = provisioning;
        this.configProvider = configProvider;
        mLicenseManager = licenseManager;
        this.mobileModuleSwitches = mobileModuleSwitches;
        this.deviceDbManager = deviceDbManager;
        this.mobileTrackerAnalytics = mMobileTrackerAnalytics;
    }

    @Override
    public void start() throws ServiceStartException
    {
        // Refresh comes first so the scheduler reads the configured cron string instead of null
        // when the operation is updated.
        refresh();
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
        return ModuleName.MOBILE;
    }

    @Override
    public String getName()
    {
        return "MobileTracking";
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
    public void setId(String id)
    {
        mId = id;
    }

    @Override
    public void run()
    {
        // Both the module switch and the license must pass; otherwise run returns without touching
        // the database.
        if (mobileModuleSwitches.getModuleSwitch().isOn() && mLicenseManager.getLicense()
                .isModuleLicensed("ZxMobile"))
        {
            try
            {
                // The window starts one calendar day before the current time in the system default
                // zone.
                mobileTrackerAnalytics.track(deviceDbManager.loadMobileTrackerDetails(ZonedDateTime.now().minusDays(1)));
            }
            catch (ZxError mtdbException)
            {
                // The ZxError is rethrown unchecked, so a database failure ends this run with an
                // exception instead of being swallowed.
                throw new RuntimeException(mtdbException);
            }
        }
    }

    /**
     * Re-reads the cron expression for the local server and asks the scheduler to refresh this
     * operation; it can be called again after the config changes.
     */
    public void refresh()
    {
        mCronString = configProvider.getServerConfig().getZxMobileTrackingScheduler(mProvisioning.getLocalServer());
        mCronSchedulerService.refresh(this);
    }
}
