/*
 * Records, for each module and account, the hostnames of the servers holding a session, as a
 * string list in the cluster memory scope. addSession and expireSession both go through update,
 * which locks the key, reads the list into a set, changes the set and writes it back. When the
 * last server is removed, the key is deleted. Reads through getInvolvedServers take no lock.
 */
package com.jalretia.modules.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ContainerListString;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.Provisioning;

/**
 * Which servers hold a session of a module for an account, kept in the cluster memory so every
 * server can tell where to forward what an account should receive.
 */
@Singleton
public class RoutingTable
{
  private static final String sKEY_PREFIX = "routing.";

  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final Provisioning           mProvisioning;

  @Inject
  public RoutingTable(ClusterServiceAccessor clusterServiceAccessor, Provisioning provisioning)
  {
    mClusterServiceAccessor = clusterServiceAccessor;
    mProvisioning = provisioning;
  }

  public String getLocalServer()
  {
    return mProvisioning.getLocalServer().getServerHostname();
  }

  public void addSession(String module, String accountId, String server)
  {
    update(module, accountId, server, true);
  }

  public void expireSession(String module, String accountId, String server)
  {
    update(module, accountId, server, false);
  }

  /**
   * The servers holding a session of the module for the account; the set is the caller's.
   */
  public Set<String> getInvolvedServers(String module, String accountId)
  {
    return read(key(module, accountId));
  }

  private void update(String module, String accountId, String server, boolean add)
  {
    String key = key(module, accountId);
    // The read-modify-write below runs under the lock, so two servers changing the same account at
    // once cannot overwrite each other's entry.
    mClusterServiceAccessor.lock(key);
    try
    {
      Set<String> servers = read(key);
      // Adding a server already listed, or removing one not listed, changes nothing and skips the
      // write.
      boolean changed = add ? servers.add(server) : servers.remove(server);
      if (!changed)
      {
        return;
      }
      // An empty list is deleted rather than stored; read returns an empty set for a missing key
      // in either case.
      if (servers.isEmpty())
      {
        mClusterServiceAccessor.delete(ClusterServiceAccessor.MEMORY_SCOPE, key);
      }
      else
      {
        mClusterServiceAccessor.set(ClusterServiceAccessor.MEMORY_SCOPE, key, new ArrayList<>(servers));
      }
    }
    catch (ClusterError e)
    {
      ZELog.core.err("Unable to update the routing of " + module + " for " + accountId + ": " + e.getMessage());
    }
    finally
    {
      // Also runs on the early return above, so the lock is released on every path after it was
      // taken.
      mClusterServiceAccessor.unlock(key);
    }
  }

  private Set<String> read(String key)
  {
    // A HashSet, so a hostname stored twice is seen once.
    Set<String> servers = new HashSet<>();
    try
    {
      ContainerListString list = mClusterServiceAccessor.getContainerListString(ClusterServiceAccessor.MEMORY_SCOPE, key);
      for (String server : list)
      {
        servers.add(server);
      }
    }
    catch (KeyNotFoundError e)
    {
    }
    return servers;
  }

  private static String key(String module, String accountId)
  {
    // Example: module "chat" and account "a1" give the key "routing.chat.a1".
    return sKEY_PREFIX + module + "." + accountId;
  }
}
