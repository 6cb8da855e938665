/*
 * Records latency and failure counts for ActiveSync commands through the Micrometer registry
 * supplied by MetricsService. start registers one timer and one failure counter per name in the
 * command list, plus remote-action counters and a gauge of affected users, and stop removes them
 * all. executeAndRecordMetrics wraps each command's execution, but it only times commands after
 * start has filled the map, so the service must be started first.
 */
package com.jalretia.modules.mobile.v2.engine.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.core.services.metrics.MetricsService;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@Singleton
public class Metrics implements Service
{

  /**
   * Command names in the casing used for meter names; they are lowercased only when used as map
   * keys.
   */
  private static ArrayList<String> sCommandList = new ArrayList<>();

  static
  {
    sCommandList.add("search");
    sCommandList.add("find");
    sCommandList.add("folderUpdate");
    sCommandList.add("folderCreate");
    sCommandList.add("folderDelete");
    sCommandList.add("folderSync");
    sCommandList.add("ping");
    sCommandList.add("getItemEstimate");
    sCommandList.add("moveItems");
    sCommandList.add("meetingResponse");
    sCommandList.add("provision");
    sCommandList.add("settings");
    sCommandList.add("itemOperations");
    sCommandList.add("getAttachment");
    sCommandList.add("sendMail");
    sCommandList.add("smartReply");
    sCommandList.add("smartForward");
    sCommandList.add("sync");
    sCommandList.add("resolveRecipients");
    sCommandList.trimToSize();

  }

  /**
   * Filled in start and cleared in stop. Keys are lowercase command names (getItemEstimate becomes
   * getitemestimate), so lookups ignore the case of the incoming command type.
   */
  private final HashMap<String, CommandMetrics> mMetricsMap;
  private final MetricsService                  mMetricsService;
  /**
   * Concurrent set of account ids whose command failed since the gauge was last read. Duplicates
   * collapse, so one account failing many times counts once.
   */
  private final Set<String>                     mAffectedUsers;
  private       Gauge                           mAffectedGauge;
  private       Counter                         mRemoteActionsCounter;
  private       Counter                         mFailedRemoteActionsCounter;

  private static class CommandMetrics
  {
    private final Timer   timer;
    private final Counter failureCounter;

    CommandMetrics(Timer timer, Counter failureCounter)
    {
      this.timer = timer;
      this.failureCounter = failureCounter;
    }
  }

  @Inject
  public Metrics(
    MetricsService metricsService
  )
  {
    mMetricsService = metricsService;
    mMetricsMap = new HashMap<>();
    mAffectedUsers = ConcurrentHashMap.newKeySet();
  }

  /**
   * Null until start has run; stop removes this meter from the registry again.
   */
  public Counter getRemoteActionsCounter()
  {
    return mRemoteActionsCounter;
  }

  public Counter getFailedRemoteActionsCounter()
  {
    return mFailedRemoteActionsCounter;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mRemoteActionsCounter = Counter.builder("jalretia.eas.command.remote_actions")
      .description("How many remote actions were sent")
      .register(mMetricsService.registry());

    mFailedRemoteActionsCounter = Counter.builder("jalretia.eas.command.remote_actions_failures")
      .description("How many remote actions failed")
      .register(mMetricsService.registry());

    // Reading the gauge empties the set, so each read reports the distinct accounts that failed
    // since the previous read, not a running total.
    mAffectedGauge = Gauge.builder("jalretia.eas.affected_users", () ->
    {
      int size = mAffectedUsers.size();
      mAffectedUsers.clear();
      return size;
    })
      .description("How many eas users are affected by command failure")
      .register(mMetricsService.registry());

    for(String command : sCommandList)
    {
      Timer timer = Timer.builder("jalretia.eas.command." + command)
        .description("EAS command " + command + " latency, without http flush")
        .publishPercentiles(mMetricsService.percentiles())
        .publishPercentileHistogram(false)
        .register(mMetricsService.registry());

      Counter counter = Counter.builder("jalretia.eas.command." + command + ".failures")
        .description("EAS command " + command + " number of failures")
        .register(mMetricsService.registry());

      // Meters are registered under the original casing, but the map key is lowercased to match
      // the lookup in executeAndRecordMetrics.
      mMetricsMap.put(command.toLowerCase(), new CommandMetrics(timer, counter));
    }
  }

  @Override
  public void stop()
  {
    mMetricsMap.forEach((s, metrics) ->
    {
      mMetricsService.registry().remove(metrics.timer);
      mMetricsService.registry().remove(metrics.failureCounter);
    });
    mMetricsMap.clear();
    mMetricsService.registry().remove(mAffectedGauge);
    mMetricsService.registry().remove(mRemoteActionsCounter);
    mMetricsService.registry().remove(mFailedRemoteActionsCounter);
  }

  public void executeAndRecordMetrics(Context context, Action action, AsWriter writer, Encoder encoder) throws Exception
  {
    CommandMetrics commandMetrics = mMetricsMap.get(context.getCommandType().toLowerCase());
    // Unknown commands, and any command run before start, still execute but are neither timed nor
    // counted.
    if(commandMetrics == null)
    {
      ZELog.mobile.warn("Missing metric for " + context.getCommandType().toLowerCase());
      action.execute(writer, encoder);
    }
    else
    {
      // Starts as failed and is cleared only after execute returns, so any exception counts as a
      // failure. The finally block records the elapsed monotonic nanoseconds in both cases, and
      // the exception still propagates.
      boolean failed = true;
      long startTime = mMetricsService.clock().monotonicTime();
      try
      {
        action.execute(writer, encoder);
        failed = false;
      }
      finally
      {
        long endTime = mMetricsService.clock().monotonicTime();
        commandMetrics.timer.record(endTime - startTime, TimeUnit.NANOSECONDS);
        if(failed)
        {
          mAffectedUsers.add(context.getAccount().getId());
          commandMetrics.failureCounter.increment();
        }
      }
    }
  }
}
