/*
 * Holds one CompositeMeterRegistry for the process, always backed by a SimpleMeterRegistry, and
 * while started adds a GraphiteMeterRegistry to it. start subscribes to changes of the endpoint
 * and interval attributes and builds the Graphite reporter. Each change rebuilds the reporter from
 * the current global config, and stop unsubscribes and removes it. reportToGraphite and
 * stopReporting share the instance lock, so a rebuild and a removal cannot interleave.
 */
package com.jalretia.modules.core.services.metrics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManager;
import com.tordara.jalretia.lib.log.ZELog;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.graphite.GraphiteConfig;
import io.micrometer.graphite.GraphiteMeterRegistry;
import io.micrometer.graphite.GraphiteProtocol;

import java.time.Duration;
import java.util.Arrays;

/**
 * The meter registry the modules register their counters, gauges and timers in, with the
 * percentiles the timers publish (global attribute metricsPercentiles). While started, and a
 * Graphite endpoint is set (global attribute metricsGraphiteEndpoint: host, port, protocol), the
 * meters are reported to it every metricsInterval seconds; a change of either applies at once.
 */
@Singleton
public class MetricsService implements Service, ConfigListener<Object>
{
  private final GlobalConfig           mGlobalConfig;
  private final ConfigListenerManager  mConfigListenerManager;
  private final AttributeList          mAttributeList;
  private final CompositeMeterRegistry mRegistry;
  /**
   * Null when nothing is reported; otherwise it is also a child of mRegistry.
   */
  private GraphiteMeterRegistry        mGraphiteRegistry;

  @Inject
  public MetricsService(GlobalConfig globalConfig, ConfigListenerManager configListenerManager, AttributeList attributeList)
  {
    mGlobalConfig = globalConfig;
    mConfigListenerManager = configListenerManager;
    mAttributeList = attributeList;
    mRegistry = new CompositeMeterRegistry();
    // A composite with no children hands out no-op meters, so this in-memory child gives meters
    // real values even without Graphite.
    mRegistry.add(new SimpleMeterRegistry());
  }

  public MeterRegistry registry()
  {
    return mRegistry;
  }

  public double[] percentiles()
  {
    // Read from the global config on each call, so timers created after a change use the new
    // percentiles.
    return mGlobalConfig.getMetricsPercentiles();
  }

  public Clock clock()
  {
    // This is the composite's clock, not the Clock.SYSTEM given to the Graphite registry.
    return mRegistry.config().clock();
  }

  @Override
  public void start()
  {
    // Only these two attributes trigger a rebuild; a change of the percentiles does not.
    mConfigListenerManager.registerOnAttribute(this, Arrays.asList(mAttributeList.metricsGraphiteEndpoint, mAttributeList.metricsInterval));
    reportToGraphite();
  }

  @Override
  public void stop()
  {
    mConfigListenerManager.unregister(this);
    // Unregistering first means later attribute changes no longer rebuild the reporter.
    stopReporting();
  }

  @Override
  public void update(Attribute attribute, Object newValue, Object oldValue)
  {
  }

  @Override
  public void update(AttributeInstanceId attributeInstanceId, Object newValue, Object oldValue)
  {
    // Any change of either attribute rebuilds the reporter from the current config, not from
    // newValue.
    reportToGraphite();
  }

  private synchronized void stopReporting()
  {
    if (mGraphiteRegistry != null)
    {
      // Removed from the composite and closed, which ends its periodic publishing.
      mRegistry.remove(mGraphiteRegistry);
      mGraphiteRegistry.close();
      mGraphiteRegistry = null;
    }
  }

  private synchronized void reportToGraphite()
  {
    // Every call first drops the current reporter, so a removed endpoint or a new interval takes
    // effect without leaving a second reporter running.
    stopReporting();
    final Container endpoint = mGlobalConfig.getGraphiteConfiguration();
    // An endpoint without a port turns reporting off.
    if (!endpoint.has("port"))
    {
      return;
    }
    // metricsInterval is in seconds; for example, 60 gives a 60-second publishing step.
    final Duration step = Duration.ofSeconds(mGlobalConfig.getMetricsInterval());
    GraphiteConfig config = new GraphiteConfig()
    {
      @Override
      public String get(String key)
      {
        // Returning null for every key makes Micrometer use its defaults for the settings not
        // overridden here.
        return null;
      }

      @Override
      public String host()
      {
        return endpoint.optString("host", "localhost");
      }

      @Override
      public int port()
      {
        return (int) endpoint.getLong("port");
      }

      @Override
      public GraphiteProtocol protocol()
      {
        String protocol = endpoint.getString("protocol");
        // "pickle" maps to PICKLED; any other value must match an enum name once upper-cased (for
        // example, plaintext to PLAINTEXT or udp to UDP), or valueOf throws.
        return protocol.equals("pickle") ? GraphiteProtocol.PICKLED : GraphiteProtocol.valueOf(protocol.toUpperCase());
      }

      @Override
      public Duration step()
      {
        return step;
      }
    };
    mGraphiteRegistry = new GraphiteMeterRegistry(config, Clock.SYSTEM);
    // Adding the registry to the composite also lets the meters registered earlier report to
    // Graphite.
    mRegistry.add(mGraphiteRegistry);
    ZELog.core.info("Metrics reported to Graphite at " + config.host() + ":" + config.port() + " (" + config.protocol()
      + ") every " + step.getSeconds() + " seconds");
  }
}
