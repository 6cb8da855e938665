package com.jalretia.modules.core.services.metrics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.provisioning.GlobalConfig;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

/**
 * The meter registry the modules register their counters, gauges and timers in, with the
 * percentiles the timers publish (global attribute metricsPercentiles).
 */
@Singleton
public class MetricsService
{
  private final GlobalConfig  mGlobalConfig;
  private final MeterRegistry mRegistry;

  @Inject
  public MetricsService(GlobalConfig globalConfig)
  {
    mGlobalConfig = globalConfig;
    mRegistry = new SimpleMeterRegistry();
  }

  public MeterRegistry registry()
  {
    return mRegistry;
  }

  public double[] percentiles()
  {
    return mGlobalConfig.getMetricsPercentiles();
  }

  public Clock clock()
  {
    return mRegistry.config().clock();
  }
}
