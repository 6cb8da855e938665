package com.jalretia.modules.ha;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.backup.services.HAReplicaService;
import com.jalretia.modules.ha.services.AuthDataDumpCronService;
import com.jalretia.modules.ha.services.HAHasStarted;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The HA switches: the replica service (cluster, producer and consumer), the auth data cron and,
 * last, the started flag, all under one "module" aggregator.
 */
@Singleton
public class HAModuleSwitchesImpl implements HAModuleSwitches {

  private final ServiceSwitchAggregator  mModuleSwitch;
  private final MandatoryServiceSwitch   mReplicaServiceSwitch;
  private final UnnecessaryServiceSwitch mAuthDataDumpCronSwitch;
  private final MandatoryServiceSwitch   mHasStartedSwitch;

  @Inject
  public HAModuleSwitchesImpl(
    HAReplicaService haReplicaService,
    AuthDataDumpCronService authDataDumpCronService,
    HAHasStarted haHasStarted) {
    mReplicaServiceSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("ha-replica", haReplicaService)
    );
    mAuthDataDumpCronSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("ha-auth-data-cron", authDataDumpCronService)
    );
    mHasStartedSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("ha-started", haHasStarted)
    );
    mModuleSwitch = new ServiceSwitchAggregator("module",
      mReplicaServiceSwitch,
      mAuthDataDumpCronSwitch,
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
    return Arrays.asList(mModuleSwitch, mReplicaServiceSwitch, mAuthDataDumpCronSwitch);
  }
}
