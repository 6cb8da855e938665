/*
 * Keeps one live client per configured video server and chooses among them for new meetings. A
 * daemon thread runs checkConnections at once, then again 10 seconds after each run ends. Each run
 * builds every entry's address as host:port, starts a connection for any address neither connected
 * nor already connecting, and closes clients whose address left the configuration. A client enters
 * mConnectedClients only after its connect succeeds. It leaves when its close future completes,
 * which also fails the requests still pending on its messaging handler. selectNode combines that
 * map with the meeting counts from the store.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.switches.Service;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.server.meetings.infrastructure.VideoServerMeetingsStore;

import java.net.URI;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one connection to each video server of the global configuration. A connection that drops,
 * or a server added later, is connected on the next check; a server removed from the
 * configuration is disconnected. New meetings go to the connected server running the fewest.
 */
@Singleton
public class VideoServerPoolService implements Service
{
  /**
   * This is the gap between the end of one check and the start of the next, because the schedule
   * uses a fixed delay.
   */
  private static final long sCheckIntervalSeconds = 10L;

  private final GlobalConfig                      mGlobalConfig;
  private final VideoServerConnectionFactory      mVideoServerConnectionFactory;
  private final VideoServerClientFactory          mVideoServerClientFactory;
  private final VideoServerMeetingsStore          mVideoServerMeetingsStore;
  /**
   * Keyed by "host:port". Holds only clients whose connect succeeded and whose close handler has
   * not yet run.
   */
  private final Map<String, VideoServerClient>    mConnectedClients;
  /**
   * Addresses with a connect attempt in flight. They are added before connect and removed when it
   * completes either way.
   */
  private final Set<String>                       mConnecting;
  /**
   * Created by start and dropped by stop. Both are synchronized, so they never run at the same
   * time.
   */
  private ScheduledExecutorService                mScheduler;

  @Inject
  public VideoServerPoolService(
    GlobalConfig globalConfig,
    VideoServerConnectionFactory videoServerConnectionFactory,
    VideoServerClientFactory videoServerClientFactory,
    VideoServerMeetingsStore videoServerMeetingsStore
  )
  {
    mGlobalConfig = globalConfig;
    mVideoServerConnectionFactory = videoServerConnectionFactory;
    mVideoServerClientFactory = videoServerClientFactory;
    mVideoServerMeetingsStore = videoServerMeetingsStore;
    mConnectedClients = new ConcurrentHashMap<>();
    mConnecting = ConcurrentHashMap.newKeySet();
  }

  @Override
  public synchronized void start() throws ServiceStartException
  {
    mScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "VideoServer pool");
      thread.setDaemon(true);
      return thread;
    });
    // The first check runs immediately. With a fixed delay, a slow check pushes back the next one
    // instead of overlapping it.
    mScheduler.scheduleWithFixedDelay(this::checkConnections, 0L, sCheckIntervalSeconds, TimeUnit.SECONDS);
  }

  @Override
  public synchronized void stop()
  {
    if( mScheduler != null )
    {
      // Stops the periodic checks before the clients are closed.
      mScheduler.shutdownNow();
      mScheduler = null;
    }
    // A close that throws is only logged, so the remaining clients still get closed.
    for( VideoServerClient client : mConnectedClients.values() )
    {
      try
      {
        client.close();
      }
      catch( RuntimeException e )
      {
        ZELog.chat.debug("VideoServer connection already closed: " + e.getMessage());
      }
    }
    // Each client's close handler later calls remove(address, client); after this clear that finds
    // nothing and does no harm.
    mConnectedClients.clear();
  }

  public boolean hasInstancesConfigured()
  {
    // True when the configuration lists any entry, whether or not it is connected.
    return !mGlobalConfig.getVideoServerInstancesConfigEntries().isEmpty();
  }

  public boolean hasActiveConnection()
  {
    return !mConnectedClients.isEmpty();
  }

  /**
   * The connected server with the fewest meetings, or empty when none is connected.
   */
  public CompletionStage<Optional<VideoServerClient>> selectNode()
  {
    // A server missing from these counts counts as 0 meetings. For example, with counts {a: 3} and
    // clients a and b connected, b is chosen.
    Map<String, Long> meetings = mVideoServerMeetingsStore.getMeetingsServersCount();
    // Ties go to whichever client the stream meets first, and ConcurrentHashMap iteration order is
    // unspecified.
    return CompletableFuture.completedFuture(Optional.of(
      mConnectedClients.values().stream()
        .min(Comparator.comparingLong(client -> meetings.getOrDefault(client.getVideoServerAddress(), 0L)))
        .orElse(null)
    ));
  }

  private void checkConnections()
  {
    // An exception escaping a scheduleWithFixedDelay task cancels all later runs, so it is caught
    // here. A throw partway through leaves the remaining entries for the next check.
    try
    {
      Set<String> configured = new HashSet<>();
      for( Container entry : mGlobalConfig.getVideoServerInstancesConfigEntries() )
      {
        // For example, host "vs1" with no port gives "vs1:8188". The same string keys both
        // collections and builds the ws URI.
        String address = entry.getString(VideoServer.Config.HOST) + ":" + entry.optLong(VideoServer.Config.PORT, 8188L);
        configured.add(address);
        // mConnecting.add is reached only for unconnected addresses, and returns false while an
        // attempt is in flight. A connect slower than the 10-second interval is therefore not
        // started twice.
        if( !mConnectedClients.containsKey(address) && mConnecting.add(address) )
        {
          String secret = entry.optString(VideoServer.Config.SECRET, "");
          // An empty secret means no secret is sent.
          connect(address, secret.isEmpty() ? Optional.empty() : Optional.of(secret));
        }
      }
      // Only connected clients are checked. An attempt in flight for a removed address is not
      // cancelled; if it succeeds, a later check closes it.
      mConnectedClients.forEach((address, client) -> {
        if( !configured.contains(address) )
        {
          ZELog.chat.info("VideoServer " + address + " is no longer configured: disconnecting");
          // The entry is not removed here; the close-future handler set up in connect removes it.
          client.close();
        }
      });
    }
    catch( RuntimeException e )
    {
      ZELog.chat.warn("Unable to check the VideoServer connections: " + e.getMessage());
    }
  }

  private void connect(String address, Optional<String> secret)
  {
    // Each connection gets its own handler, given to both the connection and the client, so
    // failAll affects only this server's pending requests.
    VideoServerMessagingHandler messagingHandler = new VideoServerMessagingHandler();
    VideoServerConnection connection = mVideoServerConnectionFactory.create(URI.create("ws://" + address + "/"), messagingHandler);
    VideoServerClient client = mVideoServerClientFactory.create(connection, address, secret, messagingHandler);
    connection.connect().whenComplete((ignored, error) -> {
      // Cleared on failure as well as success, so the next check can retry an address that failed.
      mConnecting.remove(address);
      if( error != null )
      {
        ZELog.chat.warn("Unable to connect to VideoServer " + address + ": " + error.getMessage());
        return;
      }
      ZELog.chat.info("Connected to VideoServer " + address);
      mConnectedClients.put(address, client);
      client.closeFuture().thenRun(() -> {
        // The two-argument remove drops the entry only if it still maps to this client, so a newer
        // client for the same address stays.
        mConnectedClients.remove(address, client);
        // The handler's futures complete only through replies or failAll. Without this, callers of
        // a closed server would wait indefinitely.
        messagingHandler.failAll(new VideoServerRuntimeException("Connection to VideoServer " + address + " closed"));
        ZELog.chat.warn("Connection to VideoServer " + address + " closed");
      });
    });
  }
}
