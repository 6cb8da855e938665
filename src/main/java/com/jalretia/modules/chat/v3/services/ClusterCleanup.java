/*
 * Runs an hourly background job that prunes chat cluster status entries for servers no longer
 * listed as mailbox servers in provisioning. start schedules the job with the activity manager and
 * keeps the returned timer, which stop cancels. Each run compares the server names keyed in the
 * status dump with the current set of mailbox server names and removes every name missing from
 * that set.
 */
package com.jalretia.modules.chat.v3.services;

import com.jalretia.lib.Container;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.v3.server.ChatClusterStatus;

import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

@Singleton
public class ClusterCleanup implements Service
{
  /**
   * One hour in milliseconds, used as both the initial delay and the period, so the first cleanup
   * runs an hour after start rather than at once.
   */
  private final long               CLUSTER_CLEANUP_INTERVAL = Duration.ofHours( 1 ).toMillis();
  private       ActivityTimer      mActivityTimer;
  private final ChatClusterStatus  mChatClusterStatus;
  private final ActivityManager    mActivityManager;
  private final Provisioning mProvisioning;

  @Inject
  public ClusterCleanup(
    ChatClusterStatus chatClusterStatus,
    ActivityManager activityManager,
    Provisioning provisioning
    )
  {
    mChatClusterStatus = chatClusterStatus;
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mActivityTimer = null;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // The log context is opened and frozen at the top of each run and closed in the finally block,
    // so it is ended even when the provisioning lookup or a removal throws.
    mActivityTimer = mActivityManager.scheduleActivityAtFixedRate(() -> {
      CurrentZeLogContext.begin()
                         .setOperationModuleName( ModuleName.TEAM.getCommercialName() )
                         .freeze();
      try {
        ZELog.chat.info( "Performing cluster cleanup..." );
        Container versions = mChatClusterStatus.dumpVersions();
        Set<String> allServersNames = mProvisioning
          .getAllServers( ProvisioningImp.SERVICE_MAILBOX )
          .stream()
          .map( Server::getName )
          .collect( Collectors.toSet() );
        // drop status entries of servers that are no longer part of the cluster
        versions.keySet().forEach( serverName -> {
          // Example: with status for srv1 and srv2 and only srv1 among the mailbox servers, only
          // srv2 is removed.
          if (!allServersNames.contains( serverName )) {
            ZELog.chat.info( "Cleaning server " + serverName );
            mChatClusterStatus.remove( serverName );
          }
        } );
        ZELog.chat.info( "Cluster cleanup completed" );
      }
      finally {
        CurrentZeLogContext.end();
      }
    }, CLUSTER_CLEANUP_INTERVAL, CLUSTER_CLEANUP_INTERVAL, "Chat cluster cleanup service" );
  }

  @Override
  public void stop()
  {
    // The timer stays null until start has run, so stop before start does nothing.
    if (mActivityTimer != null) {
      mActivityTimer.cancel();
    }
  }
}
