package com.jalretia.modules.core.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SimpleServiceSwitch;

import java.util.Arrays;
import java.util.List;

/**
 * The core module's switches: the module switch starts the shared Netty event loop and the
 * activities kept across restarts.
 */
@Singleton
public class CoreModuleSwitches implements ServiceSwitchProvider
{
  private final ServiceSwitch mNettyService;
  private final ServiceSwitch mScheduledActivities;
  private final ServiceSwitch mModuleSwitch;

  @Inject
  public CoreModuleSwitches(NettyService nettyService, ScheduledActivityPersistency scheduledActivityPersistency)
  {
    mNettyService = new SimpleServiceSwitch("netty", nettyService);
    mScheduledActivities = new SimpleServiceSwitch("scheduled-activities", scheduledActivityPersistency);
    mModuleSwitch = new ServiceSwitchAggregator("module", mNettyService, mScheduledActivities);
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    return ModuleName.CORE;
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    return Arrays.asList(mModuleSwitch, mNettyService, mScheduledActivities);
  }
}
