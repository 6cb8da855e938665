package com.jalretia.modules.chat.v3.server.providers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

/**
 * The mailbox servers allowed to store chat rooms, those with room storage enabled, and a turn
 * among them for placing new rooms.
 */
@Singleton
public class ServerHostSetProvider
{
  private final Provisioning  mProvisioning;
  private final ServerConfig  mServerConfig;
  private final AtomicInteger mNextServer;

  @Inject
  public ServerHostSetProvider(Provisioning provisioning, ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
    mNextServer = new AtomicInteger(0);
  }

  /**
   * Names of the room servers, sorted so that every caller sees the same order.
   */
  public List<String> getRoomServers()
  {
    return mProvisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX)
      .stream()
      .filter(mServerConfig::isRoomStoreEnabled)
      .map(Server::getName)
      .sorted()
      .collect(Collectors.toList());
  }

  /**
   * The room servers take turns. With no room server, the room stays on this server.
   */
  public String selectNextServer()
  {
    final List<String> servers = getRoomServers();
    if( servers.isEmpty() )
    {
      return mProvisioning.getLocalServer().getName();
    }
    return servers.get(Math.floorMod(mNextServer.getAndIncrement(), servers.size()));
  }
}
