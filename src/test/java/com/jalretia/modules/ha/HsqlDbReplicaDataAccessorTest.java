/*
 * Drives HsqlDbReplicaDataAccessor over a ClusterServiceAccessor on which the
 * replica_account_servers_store is registered. The tests cover ordering an account's servers by
 * priority, removing servers until none is left, pausing and resuming an account, and skipping
 * accounts that hold only a status when listing a server's accounts. Each test builds its accessor
 * through replicas().
 */
package com.jalretia.modules.ha;

import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.DataStoreFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openzal.zal.lib.ActualClock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HsqlDbReplicaDataAccessorTest
{
  private static HsqlDbReplicaDataAccessor replicas()
  {
    ClusterServiceAccessor cluster = new ClusterServiceAccessor(null, new ActualClock(), new DataStoreFactory());
    // The replica service registers this store when it starts.
    cluster.registerStore("replica_account_servers_store", new DataStoreFactory());
    return new HsqlDbReplicaDataAccessor(cluster);
  }

  private static List<String> servers(ReplicaDataAccessor replicas, String accountId)
  {
    return replicas.listServersByPriority(accountId).stream()
                   .map(ReplicaDataAccessor.ReplicaServer::getServerId)
                   .collect(Collectors.toList());
  }

  @Test
  void destinationsOfAnAccountAreListedByPriorityUntilTheLastIsRemoved()
  {
    HsqlDbReplicaDataAccessor replicas = replicas();
    // server-b goes in first with priority 2 and server-a second with priority 1. The listing
    // gives a then b, so it follows the priority number, lowest first, not the order of insertion.
    replicas.upsertReplicaServer("account-1", "server-b", 2).getOrThrow();
    replicas.upsertReplicaServer("account-1", "server-a", 1).getOrThrow();

    assertEquals(List.of("server-a", "server-b"), servers(replicas, "account-1"));
    assertEquals(Optional.of("server-b"), replicas.getAccountDestinationWithPriority("account-1", 2));
    assertEquals(List.of("account-1"), replicas.getReplicaAccountsOnServer("server-a"));

    replicas.removeReplicaServer("account-1", "server-a").getOrThrow();
    assertEquals(List.of("server-b"), servers(replicas, "account-1"));
    replicas.removeReplicaServer("account-1", "server-b").getOrThrow();
    // Once the last server is removed, the account is gone from the account list and has no status
    // left.
    assertTrue(replicas.getReplicaAccounts().isEmpty());
    assertEquals(Optional.empty(), replicas.getAccountStatus("account-1"));
  }

  @Test
  void aPausedAccountKeepsItsServersButListsNone()
  {
    HsqlDbReplicaDataAccessor replicas = replicas();
    replicas.upsertReplicaServer("account-1", "server-a", 1).getOrThrow();

    // Disabling keeps the server record, as isReplicaServerForAccount shows, but
    // listServersByPriority returns nothing and the status reads Optional.of(false).
    replicas.setAccountReplicaDisabled("account-1").getOrThrow();
    assertTrue(servers(replicas, "account-1").isEmpty());
    assertTrue(replicas.isReplicaServerForAccount("server-a", "account-1"));
    assertEquals(Optional.of(false), replicas.getAccountStatus("account-1"));

    replicas.setAccountReplicaEnabled("account-1").getOrThrow();
    assertEquals(List.of("server-a"), servers(replicas, "account-1"));
    assertFalse(replicas.isReplicaServerForAccount("server-z", "account-1"));
  }

  @Test
  void anAccountWithOnlyAStatusIsSkippedWhenListingTheAccountsOfAServer()
  {
    HsqlDbReplicaDataAccessor replicas = replicas();
    replicas.upsertReplicaServer("account-3", "server-c", 1).getOrThrow();
    // account-4 has a status but no server, so getReplicaAccountsOnServer must leave it out.
    replicas.setAccountReplicaDisabled("account-4").getOrThrow();
    try
    {
      assertEquals(List.of("account-3"), replicas.getReplicaAccountsOnServer("server-c"));
    }
    finally
    {
      // Both entries are removed in finally, whatever the outcome of the assertion.
      replicas.removeReplicaServer("account-3", "server-c").getOrThrow();
      replicas.removeReplicaServer("account-4", "server-c").getOrThrow();
    }
  }
}
