/*
 * Builds the Drive module's tree of on/off switches. Each injected service is wrapped in a named
 * SimpleServiceSwitch, which is then wrapped in a MandatoryServiceSwitch or an
 * UnnecessaryServiceSwitch. All of them are gathered as the children of a single
 * ServiceSwitchAggregator named "module", which is guarded by the Drive startup condition. The
 * aggregator is exposed as the module switch, while getSwitches exposes it together with only a
 * subset of its children. Every switch is built once, in the constructor, and the same instances
 * are then shared by every caller.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.chat.server.db.DriveHsqlDbHandler;
import com.jalretia.modules.drive.papi.DriveThreadsCleanerService;
import com.jalretia.modules.drive.server.DriveUserNotifier;

import java.util.Arrays;
import java.util.List;

import org.openzal.zal.lib.ZimbraVersion;

/**
 * Guice builds one instance per injector, so every consumer of DriveModuleSwitches sees the same
 * switch objects and the same aggregator.
 */
@Singleton
public class DriveModuleSwitchesImpl implements DriveModuleSwitches {
    /**
     * Parent of all 14 switch fields below, plus four switches that live only inside it (database,
     * database updater, user notifier and quota provider).
     */
    private final ServiceSwitchAggregator mModuleSwitch;
    private final MandatoryServiceSwitch mDriveSocketServiceSwitch;
    private final UnnecessaryServiceSwitch mDrivePreviewServiceSwitch;
    private final UnnecessaryServiceSwitch mDriveIndexerServiceSwitch;
    private final MandatoryServiceSwitch mDriveHttpServiceSwitch;
    private final MandatoryServiceSwitch mDriveClusterServiceSwitch;
    private final UnnecessaryServiceSwitch mDrivePurgeTombstones;
    private final UnnecessaryServiceSwitch mDriveNodesMarkedForDeletionCleaner;
    private final MandatoryServiceSwitch mDriveUserCapabilitiesServiceSwitch;
    /**
     * Declared as the plain ServiceSwitch interface, but the constructor assigns it a
     * MandatoryServiceSwitch like the other mandatory fields.
     */
    private final ServiceSwitch mDriveAccountCleanerService;
    private final MandatoryServiceSwitch mDriveSoapServiceSwitch;
    private final MandatoryServiceSwitch mDriveRemoveExpiredVersionsService;
    private final MandatoryServiceSwitch mDriveRemoveVersionsOnAttributeChangeService;
    private final MandatoryServiceSwitch mDriveRegisterApiService;
    private final UnnecessaryServiceSwitch mDriveThreadsCleanerService;

    /**
     * Only builds and wires the switches. The aggregator receives its children in the order they
     * are passed to it, with the database and database-updater switches ahead of all the others.
     */
    @Inject
    public DriveModuleSwitchesImpl(
            DriveWebSocketService driveWebSocketService,
            DriveQuotaProviderService driveQuotaProvider,
            DriveClusterService driveClusterService,
            DrivePreviewService previewService,
            DriveIndexService indexService,
            DriveHttpHandler driveHttpHandler,
            DriveUserNotifier driveUserNotifier,
            DriveNodeAndShareCleaner driveAccountCleaner,
            DrivePurgeTombstones drivePurgeTombstones,
            DriveNodesMarkedForDeletionCleaner driveNodesMarkedForDeletionCleaner,
            DriveStartupCondition driveStartupCondition,
            DriveUserCapabilitiesService driveUserCapabilitiesService,
            DriveSoapService driveSoapService,
            DriveRemoveExpiredVersionsService driveRemoveExpiredVersionsService,
            DriveRemoveVersionsOnAttributeChangeService driveRemoveVersionsOnAttributeChangeService,
            DriveRegisterApiRangeService driveRegisterApiRangeService, DriveThreadsCleanerService driveThreadsCleanerService,
            DriveHsqlDbHandler driveDbHandler, DbUpdaterService dbUpdaterService
    ) {
        mDriveSocketServiceSwitch = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-websocket", driveWebSocketService)
        );
        mDriveHttpServiceSwitch = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-http", driveHttpHandler)
        );
        mDriveSoapServiceSwitch = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-user-soap", driveSoapService)
        );
        mDriveRegisterApiService = new MandatoryServiceSwitch(
          new SimpleServiceSwitch(
            "drive-register-api-service",
            driveRegisterApiRangeService
          )
        );
        mDrivePreviewServiceSwitch = new UnnecessaryServiceSwitch(
                new SimpleServiceSwitch("drive-preview", previewService)
        );
        // Unlike the other switches, the indexer gets its own SwitchCondition, so turning it on
        // depends on the running Zimbra version.
        mDriveIndexerServiceSwitch = new UnnecessaryServiceSwitch(
                new SimpleServiceSwitch("drive-index", new SwitchCondition(){

                    // Turning the indexer off is never blocked.
                    @Override
                    public boolean onToOff()
                    {
                        return true;
                    }

                    // Allows the switch on only when the running version is at least 8.5.0; for
                    // example, 8.0.x returns false and records the message for the caller, while
                    // 8.5.0 or later returns true.
                    @Override
                    public boolean offToOn( SwitchConditionNotification conditionNotification) {
                        if (!ZimbraVersion.current.isAtLeast(8, 5, 0)) {
                            conditionNotification.setNotificationMessage("Service works only with Zimbra 8.5.0 or greater");
                            return false;
                        }
                        return true;
                    }
                }, indexService)
        );
        // The notifier and quota-provider switches are kept only as locals, so they are controlled
        // only through the aggregator and are absent from getSwitches.
        MandatoryServiceSwitch driveUserNotifierService = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-user-notifier", driveUserNotifier)
        );
        MandatoryServiceSwitch driveQuotaProviderService = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-quota-provider", driveQuotaProvider)
        );
        mDriveClusterServiceSwitch = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-cluster-service", driveClusterService)
        );
        mDriveAccountCleanerService = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-account-cleaner", driveAccountCleaner)
        );

        mDrivePurgeTombstones = new UnnecessaryServiceSwitch(
                new SimpleServiceSwitch("drive-purge-tombstones", drivePurgeTombstones)
        );

        mDriveNodesMarkedForDeletionCleaner = new UnnecessaryServiceSwitch(
                new SimpleServiceSwitch("drive-remove-nodes-marked-for-deletion", driveNodesMarkedForDeletionCleaner)
        );

        mDriveUserCapabilitiesServiceSwitch = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-user-capabilities", driveUserCapabilitiesService)
        );
        mDriveRemoveExpiredVersionsService = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-remove-expired-versions", driveRemoveExpiredVersionsService)
        );
        mDriveRemoveVersionsOnAttributeChangeService = new MandatoryServiceSwitch(
                new SimpleServiceSwitch("drive-remove-versions-on-attribute-change", driveRemoveVersionsOnAttributeChangeService)
        );

        mDriveThreadsCleanerService = new UnnecessaryServiceSwitch(
          new SimpleServiceSwitch("drive-threads-cleaner", driveThreadsCleanerService));
        // The database and database-updater switches are created inline here, so they have no
        // field and are reachable only through this aggregator.
        mModuleSwitch = new ServiceSwitchAggregator(
                "module",
                driveStartupCondition,
                new MandatoryServiceSwitch(new SimpleServiceSwitch("drive-database", driveDbHandler)),
                new MandatoryServiceSwitch(new SimpleServiceSwitch("drive-database-updater", dbUpdaterService)),
                mDriveRegisterApiService,
                mDriveHttpServiceSwitch,
                mDriveSoapServiceSwitch,
                mDriveSocketServiceSwitch,
                mDriveClusterServiceSwitch,
                mDrivePreviewServiceSwitch,
                mDriveIndexerServiceSwitch,
                driveQuotaProviderService,
                mDrivePurgeTombstones,
                mDriveNodesMarkedForDeletionCleaner,
                mDriveAccountCleanerService,
                driveUserNotifierService,
                mDriveUserCapabilitiesServiceSwitch,
                mDriveRemoveExpiredVersionsService,
                mDriveRemoveVersionsOnAttributeChangeService,
                mDriveThreadsCleanerService
        );
    }

    /**
     * Returns a new fixed-size list of ten entries on each call: the module switch plus nine of
     * its children. The list comes from Arrays.asList, so callers get
     * UnsupportedOperationException if they try to add or remove items. The soap, cluster,
     * capabilities, both version cleaners, notifier, quota and database switches are not in it.
     */
    @Override
    public List<ServiceSwitch> getSwitches() {
        return Arrays.asList(
                mModuleSwitch,
                mDriveRegisterApiService,
                mDriveSocketServiceSwitch,
                mDrivePreviewServiceSwitch,
                mDriveIndexerServiceSwitch,
                mDriveHttpServiceSwitch,
                mDrivePurgeTombstones,
                mDriveNodesMarkedForDeletionCleaner,
                mDriveAccountCleanerService,
                mDriveThreadsCleanerService
        );
    }

    /**
     * Always returns the same aggregator instance; DriveOnVersionRangeInvalidListener calls
     * turnOff on this instance.
     */
    @Override
    public ServiceSwitch getModuleSwitch() {
        return mModuleSwitch;
    }

    @Override
    public ModuleName getModuleName() {
        return ModuleName.DRIVE;
    }
}
