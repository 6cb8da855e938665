/*
 * Exposes the core module's services to the switch framework. Each of the three services is
 * wrapped in a named SimpleServiceSwitch, and a ServiceSwitchAggregator named "module" groups all
 * three so they can be driven together. The switches are built once in the constructor, and every
 * call returns the same instances.
 */
package com.jalretia.modules.core.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.modules.core.services.metrics.MetricsService;

import java.util.Arrays;
import java.util.List;

/**
 * The core module's switches: the module switch starts the shared Netty event loop, the
 * activities kept across restarts and the metrics reporting.
 */
@Singleton
public class CoreModuleSwitches implements ServiceSwitchProvider
{
  private final ServiceSwitch mNettyService;
  private final ServiceSwitch mScheduledActivities;
  private final ServiceSwitch mMetrics;
  private final ServiceSwitch mModuleSwitch;

  @Inject
  public CoreModuleSwitches(NettyService nettyService, ScheduledActivityPersistency scheduledActivityPersistency,
    MetricsService metricsService)
  {
    mNettyService = new SimpleServiceSwitch("netty", nettyService);
    mScheduledActivities = new SimpleServiceSwitch("scheduled-activities", scheduledActivityPersistency);
    mMetrics = new SimpleServiceSwitch("metrics", metricsService);
    // The aggregator receives the same switch instances that getSwitches returns, so the module
    // switch and the individual switches act on one set of services.
    mModuleSwitch = new ServiceSwitchAggregator("module", mNettyService, mScheduledActivities, mMetrics);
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
    // The module switch comes first, followed by the three switches it aggregates.
    return Arrays.asList(mModuleSwitch, mNettyService, mScheduledActivities, mMetrics);
  }
}
