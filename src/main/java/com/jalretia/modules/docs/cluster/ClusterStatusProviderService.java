/*
 * Polls the configured document servers and keeps a list of those that answered. start polls once
 * at once and then schedules a poll every sPOLL_EVERY_MS;
 * refreshConfigurationAndTriggerConnections reloads the configuration and polls again. Each poll
 * builds a new list from scratch and swaps it in, so getCurrentStatus returns one whole poll's
 * result.
 */
package com.jalretia.modules.docs.cluster;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.docs.config.ConfigReader;
import com.jalretia.modules.docs.config.LibreServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Knows which document servers are online and how loaded they are. Every half minute, and when
 * the configuration is reloaded, each configured server is asked for its version
 * (/hosting/capabilities, "productVersion") and its figures (/lool/getMetrics, one "name value" a
 * line); a server that does not answer is offline until it answers again.
 */
@Singleton
public class ClusterStatusProviderService implements Service
{
  /**
   * Metric names read from each server's metrics text; a name the server does not report counts as
   * 0.
   */
  public static final String  METRIC_TOTAL_MEMORY     = "global_host_system_memory_bytes";
  public static final String  METRIC_USED_MEMORY      = "global_memory_used_bytes";
  public static final String  METRIC_DOCUMENTS        = "document_all_count";
  public static final String  METRIC_USERS            = "document_all_views_all_count";
  /**
   * Both the first delay and the period of the scheduled poll.
   */
  private static final long   sPOLL_EVERY_MS          = 30 * 1000;
  /**
   * Used as both connect and read timeout; servers are polled one after another, so a silent
   * server holds up the rest of the poll.
   */
  private static final int    sTIMEOUT_MS             = 10 * 1000;

  private final ConfigReader            mConfigReader;
  private final ActivityManager         mActivityManager;
  /**
   * Replaced as a whole and never modified; volatile so readers on other threads see the latest
   * list without locking.
   */
  private volatile List<LibreServerStatus> mCurrentStatus;
  private ActivityTimer                 mPollTimer;

  @Inject
  public ClusterStatusProviderService(ConfigReader configReader, ActivityManager activityManager)
  {
    mConfigReader = configReader;
    mActivityManager = activityManager;
    mCurrentStatus = Collections.emptyList();
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Polls synchronously before scheduling, so the status is filled when start returns instead of
    // after the first 30 seconds.
    refreshConfigurationAndTriggerConnections();
    mPollTimer = mActivityManager.scheduleActivityAtFixedRate(
      new Runnable()
      {
        @Override
        public void run()
        {
          pollServers();
        }
      },
      sPOLL_EVERY_MS,
      sPOLL_EVERY_MS,
      "Docs Cluster Status Scheduled Activity At Fixed Rate"
    );
  }

  @Override
  public void stop()
  {
    if (mPollTimer != null)
    {
      mPollTimer.cancel();
      mPollTimer = null;
    }
    mCurrentStatus = Collections.emptyList();
  }

  /**
   * The servers online at the last poll.
   */
  public Collection<LibreServerStatus> getCurrentStatus()
  {
    return mCurrentStatus;
  }

  /**
   * Reads the configuration again and asks every server at once; tells whether the configuration
   * changed.
   */
  public boolean refreshConfigurationAndTriggerConnections()
  {
    boolean changed = false;
    try
    {
      changed = mConfigReader.reload();
    }
    catch (IOException e)
    {
      ZELog.docs.warn("Unable to read the docs configuration: " + e.getMessage());
    }
    // Polls even when reloading failed, with whatever configuration the reader then returns.
    pollServers();
    return changed;
  }

  /**
   * Synchronized so a scheduled poll and a triggered one never run at once; the list of whichever
   * finishes last wins.
   */
  synchronized void pollServers()
  {
    List<LibreServerStatus> online = new ArrayList<>();
    try
    {
      // If the configuration can not be read, the list stays empty and every server counts as
      // offline.
      for (LibreServerConfig server : mConfigReader.get().getLibreServerConfigs())
      {
        try
        {
          // Any failure for one server, from network to parsing, leaves it out of the list without
          // stopping the others.
          online.add(readStatus(server));
        }
        catch (Exception e)
        {
          ZELog.docs.warn("Docs server " + server.getUrl() + " is offline: " + e.getMessage());
        }
      }
    }
    catch (IOException e)
    {
      ZELog.docs.warn("Unable to read the docs configuration: " + ZEUtils.exceptionToString(e));
    }
    mCurrentStatus = Collections.unmodifiableList(online);
  }

  private LibreServerStatus readStatus(LibreServerConfig server) throws Exception
  {
    // The path is absolute, so it replaces any path already in the server's URL.
    JSONObject capabilities = new JSONObject(read(new URL(server.getUrl(), "/hosting/capabilities")));
    Map<String, Long> metrics = new HashMap<>();
    for (String line : read(new URL(server.getUrl(), "/lool/getMetrics")).split("\n"))
    {
      String[] parts = line.trim().split("\\s+");
      // Keeps lines of exactly two words not starting with "#": "document_all_count 3" stores 3,
      // "a b c" is dropped.
      if (parts.length == 2 && !line.startsWith("#"))
      {
        try
        {
          metrics.put(parts[0], Long.parseLong(parts[1]));
        }
        catch (NumberFormatException ignored)
        {
          // a figure that is not a whole number is not one of ours
        }
      }
    }
    // Metrics the server did not send become 0.
    return new LibreServerStatus(
      server,
      DocsVersion.parse(capabilities.getString("productVersion")),
      metrics.getOrDefault(METRIC_DOCUMENTS, 0L),
      metrics.getOrDefault(METRIC_USERS, 0L),
      metrics.getOrDefault(METRIC_TOTAL_MEMORY, 0L),
      metrics.getOrDefault(METRIC_USED_MEMORY, 0L)
    );
  }

  private static String read(URL url) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(sTIMEOUT_MS);
    connection.setReadTimeout(sTIMEOUT_MS);
    // HttpURLConnection throws here on an error HTTP status, which marks the server offline.
    try (InputStream inputStream = connection.getInputStream())
    {
      return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
    finally
    {
      connection.disconnect();
    }
  }
}
