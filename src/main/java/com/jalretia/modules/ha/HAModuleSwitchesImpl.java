/*
 * Builds the HA module's service switches once for this singleton and groups them under one
 * aggregator named "module". Each service is first wrapped in a named SimpleServiceSwitch, then in
 * a Mandatory or Unnecessary wrapper. The aggregator receives them in this order: replica, Kafka
 * availability, auth data cron, fetch blob, started. getModuleSwitch hands out the aggregator, and
 * getSwitches hands out the aggregator together with single switches.
 */
package com.jalretia.modules.ha;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.backup.services.HAReplicaService;
import com.jalretia.modules.ha.availability.HAKafkaAvailabilityServiceProvider;
import com.jalretia.modules.ha.services.AuthDataDumpCronService;
import com.jalretia.modules.ha.services.FetchBlobHttpService;
import com.jalretia.modules.ha.services.HAHasStarted;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The HA switches: the replica service (cluster, producer and consumer), the check of the Kafka
 * and coordinator endpoints that the account status reports, the auth data cron, the blob service
 * that replicas on other servers fetch blobs from and, last, the started flag, all under one
 * "module" aggregator.
 */
@Singleton
public class HAModuleSwitchesImpl implements HAModuleSwitches {

  private final ServiceSwitchAggregator  mModuleSwitch;
  private final MandatoryServiceSwitch   mReplicaServiceSwitch;
  private final UnnecessaryServiceSwitch mKafkaAvailabilitySwitch;
  private final UnnecessaryServiceSwitch mAuthDataDumpCronSwitch;
  private final MandatoryServiceSwitch   mFetchBlobSwitch;
  private final MandatoryServiceSwitch   mHasStartedSwitch;

  @Inject
  public HAModuleSwitchesImpl(
    HAReplicaService haReplicaService,
    HAKafkaAvailabilityServiceProvider kafkaAvailabilityService,
    AuthDataDumpCronService authDataDumpCronService,
    HAHasStarted haHasStarted,
    FetchBlobHttpService fetchBlobHttpService) {
    // Replica, fetch blob and started are wrapped as Mandatory, while Kafka availability and the
    // auth data cron are wrapped as Unnecessary. The string given to each SimpleServiceSwitch is
    // its name.
    mReplicaServiceSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("ha-replica", haReplicaService)
    );
    mKafkaAvailabilitySwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("ha-kafka-availability", kafkaAvailabilityService)
    );
    mAuthDataDumpCronSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("ha-auth-data-cron", authDataDumpCronService)
    );
    mFetchBlobSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("ha-fetch-blob", fetchBlobHttpService)
    );
    mHasStartedSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("ha-started", haHasStarted)
    );
    // The aggregator holds the switches in the order they are passed here, with the started switch
    // last.
    mModuleSwitch = new ServiceSwitchAggregator("module",
      mReplicaServiceSwitch,
      mKafkaAvailabilitySwitch,
      mAuthDataDumpCronSwitch,
      mFetchBlobSwitch,
      mHasStartedSwitch
    );
  }

  @Override
  public ServiceSwitch getModuleSwitch() {
    return mModuleSwitch;
  }

  @Override
  public ModuleName getModuleName() {
    return ModuleName.HA;
  }

  @Override
  public List<ServiceSwitch> getSwitches() {
    // Five entries are returned: the aggregator, then the replica, Kafka availability, auth data
    // cron and fetch blob switches. The started switch is reached through the aggregator.
    return Arrays.asList(mModuleSwitch, mReplicaServiceSwitch, mKafkaAvailabilitySwitch, mAuthDataDumpCronSwitch, mFetchBlobSwitch);
  }
}
